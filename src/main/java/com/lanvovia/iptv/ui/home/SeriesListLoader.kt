/*
 * Moves series filtering onto Dispatchers.Default, suspending the caller until the filtered list
 * returns.
 */
package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.model.SeriesItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadVisibleSeries(req: HomeViewModel.ListReq<SeriesItem>): List<SeriesItem> = withContext(Dispatchers.Default) {
    filterSeriesItems(req)
}
