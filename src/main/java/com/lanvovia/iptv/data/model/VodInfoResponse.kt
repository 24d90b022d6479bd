/*
 * Moshi models for get_vod_info. Every field has a default, so a missing key never fails parsing,
 * and duration_secs becomes 0 when absent.
 */
package com.lanvovia.iptv.data.model

import com.squareup.moshi.JsonClass

/** get_vod_info: descriptive info plus the stream's own data. */
@JsonClass(generateAdapter = true)
data class VodInfoResponse(
    val info: VodInfo? = null,
    val movie_data: VodMovieData? = null,
)

/** backdrop_path may come as one string or as an array. */
@JsonClass(generateAdapter = true)
data class VodInfo(
    val name: String? = null,
    val movie_image: String? = null,
    val plot: String? = null,
    val genre: String? = null,
    val cast: String? = null,
    val director: String? = null,
    val releasedate: String? = null,
    val duration_secs: Int = 0,
    val duration: String? = null,
    val rating: String? = null,
    val backdrop_path: List<String>? = null,
    val container_extension: String? = null,
)

/**
 * stream_id falls back to 0 when the key is absent, so a 0 here can mean the server sent none.
 */
@JsonClass(generateAdapter = true)
data class VodMovieData(
    val stream_id: Int = 0,
    val name: String? = null,
    val category_id: String? = null,
    val container_extension: String? = null,
)
