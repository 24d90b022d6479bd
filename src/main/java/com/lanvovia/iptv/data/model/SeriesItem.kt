package com.lanvovia.iptv.data.model

import com.squareup.moshi.JsonClass

/**
 * One series of get_series. last_modified is epoch seconds as text; rating is text or a number.
 */
@JsonClass(generateAdapter = true)
data class SeriesItem(
    val series_id: Int,
    val name: String,
    val cover: String? = null,
    val category_id: String? = null,
    val rating: String? = null,
    val last_modified: String? = null,
)
