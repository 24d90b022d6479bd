package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.model.LiveStream
import com.lanvovia.iptv.data.model.SeriesItem
import com.lanvovia.iptv.data.model.VodStream
import kotlinx.coroutines.flow.FlowCollector

class HomeUiStateTripleCollector<T>(
    private val collector: FlowCollector<Triple<Section, List<LiveStream>, Pair<List<VodStream>, List<SeriesItem>>>>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // T is never checked, so any value other than a HomeUiState throws ClassCastException
        // here.
        val it = value as HomeUiState
        collector.emit(Triple(it.section, it.live, it.vod to it.series))
    }
}
