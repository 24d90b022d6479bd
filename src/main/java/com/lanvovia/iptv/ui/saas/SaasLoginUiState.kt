package com.lanvovia.iptv.ui.saas

/**
 * State of the SaaS login form. loginError is shown under the fields; blockingState, once set,
 * covers the form with its panel.
 */
data class SaasLoginUiState(
    val username: String = "",
    val password: String = "",
    val passwordVisible: Boolean = false,
    val loading: Boolean = false,
    val loginError: String? = null,
    val blockingState: BlockingState? = null,
    val announcement: String? = null,
)
