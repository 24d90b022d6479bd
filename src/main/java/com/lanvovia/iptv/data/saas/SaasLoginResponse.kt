package com.lanvovia.iptv.data.saas

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Body of api/app-login.php, on success and on error alike; status decides the outcome.
 */
@JsonClass(generateAdapter = true)
data class SaasLoginResponse(
    val status: String? = null,
    val message: String? = null,
    val iptv: SaasIptv? = null,
    @Json(name = "expires_at") val expiresAt: String? = null,
    @Json(name = "download_url") val downloadUrl: String? = null,
    @Json(name = "app_config") val appConfig: SaasAppConfig? = null,
)
