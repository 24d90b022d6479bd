package com.lanvovia.iptv.data.model

import com.squareup.moshi.JsonClass

/** The server_info block of player_api.php. */
@JsonClass(generateAdapter = true)
data class ServerInfo(
    val url: String? = null,
    val timezone: String? = null,
)
