/*
 * Closed set of outcomes for a login attempt: only Success carries a server address and account,
 * while every other case carries either a message or nothing.
 */
package com.lanvovia.iptv.data.saas

sealed class SaasAuthResult {
    data class Success(
        val serverUrl: String,
        val iptvUser: String,
        val iptvPass: String,
        val expiresAt: String?,
        val appConfig: SaasAppConfig?
    ) : SaasAuthResult()
    object BadCreds : SaasAuthResult()
    data class Expired(val message: String) : SaasAuthResult()
    data class Blocked(val message: String) : SaasAuthResult()
    data class AppDisabled(val message: String) : SaasAuthResult()
    data class Maintenance(val message: String) : SaasAuthResult()
    /**
     * Unlike the other failure cases, this one also carries a download link alongside its message.
     */
    data class ForceUpdate(val message: String, val downloadUrl: String) : SaasAuthResult()
    data class RateLimited(val message: String) : SaasAuthResult()
    data class NetworkError(val message: String) : SaasAuthResult()
}
