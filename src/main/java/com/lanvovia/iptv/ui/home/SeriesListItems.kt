package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.model.SeriesItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun HomeViewModel.ListReq<SeriesItem>.seriesListItems(): List<SeriesItem> = withContext(Dispatchers.Default) {
    // While searching, results are capped at 200 even if the limit is higher.
    val cap = if (search.isBlank()) limit else minOf(200, limit)
    // Filter, then sort, then cap: with limit 500 and a search, at most 200 matches survive, taken
    // in sort order.
    applyTextFilter(list, search) { it.name }
        .let { sortSeries(it, sort) }
        .take(cap)
}
