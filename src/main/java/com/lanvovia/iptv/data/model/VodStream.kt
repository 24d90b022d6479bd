package com.lanvovia.iptv.data.model

import com.squareup.moshi.JsonClass

/**
 * One movie of get_vod_streams. added is epoch seconds as text; rating is text or a number.
 */
@JsonClass(generateAdapter = true)
data class VodStream(
    val stream_id: Int,
    val name: String,
    val stream_icon: String? = null,
    val category_id: String? = null,
    val container_extension: String? = null,
    val rating: String? = null,
    val added: String? = null,
)
