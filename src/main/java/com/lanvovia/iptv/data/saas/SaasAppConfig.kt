package com.lanvovia.iptv.data.saas

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Optional app config returned by the SaaS API.
 */
@JsonClass(generateAdapter = true)
data class SaasAppConfig(
    val announcement: String? = null,
    @Json(name = "maintenance_mode") val maintenanceMode: Boolean? = null,
    @Json(name = "force_update") val forceUpdate: Boolean? = null,
    @Json(name = "minimum_version") val minimumVersion: String? = null,
    @Json(name = "latest_version") val latestVersion: String? = null,
    @Json(name = "download_url") val downloadUrl: String? = null,
    @Json(name = "support_url") val supportUrl: String? = null,
    @Json(name = "privacy_url") val privacyUrl: String? = null,
    @Json(name = "terms_url") val termsUrl: String? = null,
)
