package com.lanvovia.iptv.ui.home

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun holderTotal(h: HomeViewModel.Holder): Int = withContext(Dispatchers.Default) {
    when (h.section) {
        // Counts only items that match the search text, not the whole section; other sections
        // count 0.
        Section.LIVE -> applyTextFilter(h.live, h.search) { it.name }.size
        Section.MOVIES -> applyTextFilter(h.vod, h.search) { it.name }.size
        Section.SERIES -> applyTextFilter(h.series, h.search) { it.name }.size
        else -> 0
    }
}
