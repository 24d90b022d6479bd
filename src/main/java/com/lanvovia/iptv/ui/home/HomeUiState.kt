package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.model.Category
import com.lanvovia.iptv.data.model.EpgListing
import com.lanvovia.iptv.data.model.LiveStream
import com.lanvovia.iptv.data.model.SeriesItem
import com.lanvovia.iptv.data.model.VodStream

/**
 * Home screen model.
 */
data class HomeUiState(
    val section: Section = Section.HOME,
    val loading: Boolean = false,
    val error: String? = null,
    val categories: List<Category> = emptyList(),
    val activeCategoryId: String? = null,
    val live: List<LiveStream> = emptyList(),
    val vod: List<VodStream> = emptyList(),
    val series: List<SeriesItem> = emptyList(),
    val search: String = "",
    val sort: SortMode = SortMode.ADDED,
    /** Channel being previewed. */
    val previewChannel: LiveStream? = null,
    val previewEpg: List<EpgListing> = emptyList(),
)
