/*
 * Moshi-generated adapter parses one episode; absent keys take defaults, so container_extension
 * becomes "mp4" and episode_num and season become 0.
 */
package com.lanvovia.iptv.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Episode(
    val id: String? = null,
    val episode_num: Int = 0,
    val title: String? = null,
    val container_extension: String? = "mp4",
    val info: EpisodeInfo? = null,
    val season: Int = 0
)
