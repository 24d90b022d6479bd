/*
 * Three login-stopping answers, each carrying the text the panel shows; only the force-update
 * answer also carries a link to download from.
 */
package com.lanvovia.iptv.ui.saas

/** A service answer that stops the login: the screen shows its panel in place of the form. */
sealed class BlockingState {
    abstract val message: String

    data class Maintenance(override val message: String) : BlockingState()
    data class ForceUpdate(override val message: String, val downloadUrl: String) : BlockingState()
    data class AppDisabled(override val message: String) : BlockingState()
}
