/*
 * Packs the chosen section, the live, VOD and series lists, and the search text into a TotalReq
 * that matchingTotal later counts.
 */
package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.model.LiveStream
import com.lanvovia.iptv.data.model.SeriesItem
import com.lanvovia.iptv.data.model.VodStream

internal suspend fun makeTotalReq(
    counts: Triple<Section, Int, Int>,
    ignored: Int,
    search: String,
    liveAndVod: Pair<List<LiveStream>, List<VodStream>>,
    series: List<SeriesItem>,
): HomeViewModel.TotalReq {
    // The pair's first list becomes live and its second becomes vod, matching TotalReq's argument
    // order.
    val (live, vod) = liveAndVod
    // The search text is stored unfiltered; matchingTotal applies it to the chosen section's list.
    return HomeViewModel.TotalReq(counts.first, live, vod, series, search)
}
