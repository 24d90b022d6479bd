package com.lanvovia.iptv.ui.player

/**
 * Defaults describe a live stream still loading, before any URL is known.
 */
data class PlayerUiState(
    val url: String? = null,
    val title: String = "",
    val isLive: Boolean = true,
    val loading: Boolean = true,
    val error: String? = null,
    val resumeMs: Long = 0,
    val isFavorite: Boolean = false,
    val canFavorite: Boolean = false,
    val currentLiveStreamId: Int? = null,
    val liveGuideChannels: List<LiveMiniGuideChannel> = emptyList(),
)
