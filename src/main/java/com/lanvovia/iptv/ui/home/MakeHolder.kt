package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.model.LiveStream
import com.lanvovia.iptv.data.model.SeriesItem
import com.lanvovia.iptv.data.model.VodStream

internal suspend fun makeHolder(
    a: Triple<Section, Int, Int>,
    ignored: Int,
    search: String,
    lv: Pair<List<LiveStream>, List<VodStream>>,
    series: List<SeriesItem>,
): HomeViewModel.Holder {
    val sec = a.first
    val (live, vod) = lv
    // The search text is stored unfiltered; holderTotal applies it to the chosen section's list.
    return HomeViewModel.Holder(sec, live, vod, series, search)
}
