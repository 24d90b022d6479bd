package com.lanvovia.iptv.data.model

import com.squareup.moshi.JsonClass

/**
 * get_series_info. episodes is keyed by season number as text, whether the server sent an
 * object keyed by season or a plain array (FlexibleEpisodesAdapterFactory). Only the number of
 * seasons is read, so their entries stay untyped.
 */
@JsonClass(generateAdapter = true)
data class SeriesInfoResponse(
    val seasons: List<Any>? = null,
    val info: SeriesInfo? = null,
    val episodes: Map<String, List<Episode>>? = null,
)
