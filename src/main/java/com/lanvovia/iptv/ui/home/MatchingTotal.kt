/*
 * Counts how many items in the requested section pass the search filter, working on the Default
 * dispatcher.
 */
package com.lanvovia.iptv.ui.home

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The caller suspends until the count returns, while the filtering runs on Default's CPU-bound
 * threads.
 */
internal suspend fun matchingTotal(req: HomeViewModel.TotalReq): Int = withContext(Dispatchers.Default) {
    when (req.section) {
        // Counts only items that match the search text, not the whole section; other sections
        // count 0.
        Section.LIVE -> applyTextFilter(req.live, req.search) { it.name }.size
        Section.MOVIES -> applyTextFilter(req.vod, req.search) { it.name }.size
        Section.SERIES -> applyTextFilter(req.series, req.search) { it.name }.size
        else -> 0
    }
}
