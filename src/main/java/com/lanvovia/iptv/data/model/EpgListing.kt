package com.lanvovia.iptv.data.model

import com.squareup.moshi.JsonClass

/**
 * One EPG listing. Every field carries a default, so a listing missing any key still parses.
 */
@JsonClass(generateAdapter = true)
data class EpgListing(
    val id: String? = null,
    val title: String? = null,
    val description: String? = null,
    val start: String? = null,
    val end: String? = null,
    val start_timestamp: String? = null,
    val stop_timestamp: String? = null,
    val now_playing: Int = 0
)
