package com.lanvovia.iptv.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** get_short_epg. */
@JsonClass(generateAdapter = true)
data class ShortEpgResponse(
    @Json(name = "epg_listings") val listings: List<EpgListing>? = null,
)
