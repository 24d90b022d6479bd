/*
 * Moshi-serialized login body; device_id and app_version default to empty strings, and platform
 * defaults to "android", when omitted.
 */
package com.lanvovia.iptv.data.saas

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SaasLoginRequest(
    val username: String,
    val password: String,
    @Json(name = "device_id") val deviceId: String = "",
    @Json(name = "app_version") val appVersion: String = "",
    val platform: String = "android"
)
