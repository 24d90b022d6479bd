package com.lanvovia.iptv.data.model

import com.squareup.moshi.JsonClass

/**
 * The user_info block of player_api.php. exp_date is epoch seconds as text, or null for no
 * expiry; auth is 1 for valid credentials.
 */
@JsonClass(generateAdapter = true)
data class UserInfo(
    val auth: Int = 0,
    val status: String? = null,
    val exp_date: String? = null,
)
