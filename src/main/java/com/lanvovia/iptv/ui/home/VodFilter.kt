/*
 * Filters VOD streams by name, sorts them, then truncates to the limit.
 */
package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.model.VodStream

fun filterVodItems(req: HomeViewModel.ListReq<VodStream>): List<VodStream> {
    val filtered = applyTextFilter(req.list, req.search) { it.name }
    val sorted = sortVod(filtered, req.sort)
    // While searching, results are capped at 200 items
    val maxItems = if (req.search.isNotBlank()) 200.coerceAtMost(req.limit) else req.limit
    return sorted.take(maxItems)
}
