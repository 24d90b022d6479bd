package com.lanvovia.iptv.ui.series

import com.lanvovia.iptv.data.db.DownloadEntity
import com.lanvovia.iptv.data.model.SeriesInfoResponse
import com.lanvovia.iptv.data.model.SeriesItem

/**
 * UI state for the series detail screen.
 */
data class SeriesDetailUiState(
    val seriesId: Int = 0,
    val seriesName: String = "",
    val loading: Boolean = true,
    val error: String? = null,
    val info: SeriesInfoResponse? = null,
    val selectedSeason: String? = null,
    val isFavorite: Boolean = false,
    val downloads: Map<String, DownloadEntity> = emptyMap(),
    val recommendations: List<SeriesItem> = emptyList(),
)
