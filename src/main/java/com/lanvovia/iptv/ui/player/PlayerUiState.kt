/*
 * State the player screen renders: url and title, loading or error, resume position, favorite
 * status and live mini guide rows.
 */
package com.lanvovia.iptv.ui.player

data class PlayerUiState(
    val url: String? = null,
    val title: String = "",
    val isLive: Boolean = true,
    val isLoading: Boolean = true,
    val errorMessage: String? = null,
    val resumeMs: Long = 0,
    val isFavorite: Boolean = false,
    val canToggleFavorite: Boolean = false,
    val currentLiveStreamId: Int? = null,
    val guideChannels: List<LiveMiniGuideChannel> = emptyList(),
)
