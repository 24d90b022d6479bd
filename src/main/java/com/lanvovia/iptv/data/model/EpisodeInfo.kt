/*
 * Moshi-generated adapter parses episode details; absent text keys stay null, while duration_secs,
 * rating and tmdb_id fall back to 0.
 */
package com.lanvovia.iptv.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EpisodeInfo(
    val plot: String? = null,
    val duration_secs: Int = 0,
    val duration: String? = null,
    val movie_image: String? = null,
    val rating: Double = 0.0,
    val tmdb_id: Int = 0
)
