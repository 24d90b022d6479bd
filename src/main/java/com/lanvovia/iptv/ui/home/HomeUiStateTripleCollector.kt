/*
 * Converts each home UI state into a triple of its section, its live list, and a pair of its VOD
 * and series lists, then forwards it downstream.
 */
package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.model.LiveStream
import com.lanvovia.iptv.data.model.SeriesItem
import com.lanvovia.iptv.data.model.VodStream
import kotlinx.coroutines.flow.FlowCollector

class HomeUiStateTripleCollector(
    private val collector: FlowCollector<Triple<Section, List<LiveStream>, Pair<List<VodStream>, List<SeriesItem>>>>
) : FlowCollector<HomeUiState> {
    override suspend fun emit(value: HomeUiState) {
        collector.emit(Triple(value.section, value.live, value.vod to value.series))
    }
}
