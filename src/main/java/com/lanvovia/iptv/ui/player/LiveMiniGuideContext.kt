/*
 * Bundles a playlist's channels, EPG listings keyed by channel id, and favorite ids, plus an
 * optional fallback channel for the mini guide.
 */
package com.lanvovia.iptv.ui.player

import com.lanvovia.iptv.data.model.EpgListing
import com.lanvovia.iptv.data.model.LiveStream

data class LiveMiniGuideContext(
    val playlistKey: String?,
    val currentStreamId: Int,
    val sourceChannels: List<LiveStream> = emptyList(),
    val epgByChannel: Map<Int, List<EpgListing>> = emptyMap(),
    val favoriteIds: Set<Int> = emptySet(),
    val fallbackChannel: LiveMiniGuideChannel? = null,
)
