package com.lanvovia.iptv.data.model

import com.squareup.moshi.JsonClass

/**
 * The "info" block of get_series_info. backdrop_path may come as one string or as an array.
 */
@JsonClass(generateAdapter = true)
data class SeriesInfo(
    val name: String? = null,
    val cover: String? = null,
    val plot: String? = null,
    val cast: String? = null,
    val director: String? = null,
    val genre: String? = null,
    val releaseDate: String? = null,
    val rating: String? = null,
    val backdrop_path: List<String>? = null,
    val category_id: String? = null,
)
