/*
 * Moshi-mapped server address and account pair, with the JSON key server_url read into serverUrl.
 */
package com.lanvovia.iptv.data.saas

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SaasIptv(
    @Json(name = "server_url") val serverUrl: String,
    val username: String,
    val password: String
)
