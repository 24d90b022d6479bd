package com.lanvovia.iptv.data.model

import com.squareup.moshi.JsonClass

/**
 * One channel of get_live_streams. Only stream_id and name are required; favourites build one
 * from those and the icon alone.
 */
@JsonClass(generateAdapter = true)
data class LiveStream(
    val stream_id: Int,
    val name: String,
    val stream_icon: String? = null,
    val category_id: String? = null,
    val epg_channel_id: String? = null,
)
