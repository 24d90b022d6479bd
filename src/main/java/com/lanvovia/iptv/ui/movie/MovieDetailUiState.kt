/*
 * Gathers everything the movie detail screen shows into one immutable value.
 */
package com.lanvovia.iptv.ui.movie

import com.lanvovia.iptv.data.db.DownloadEntity
import com.lanvovia.iptv.data.model.VodInfoResponse
import com.lanvovia.iptv.data.model.VodStream

/**
 * The defaults describe a screen that is still loading, with no details, download or
 * recommendations.
 */
data class MovieDetailUiState(
    val id: Int = 0,
    val name: String = "",
    val loading: Boolean = true,
    val error: String? = null,
    val info: VodInfoResponse? = null,
    val isFavorite: Boolean = false,
    val download: DownloadEntity? = null,
    val recommendations: List<VodStream> = emptyList(),
)
