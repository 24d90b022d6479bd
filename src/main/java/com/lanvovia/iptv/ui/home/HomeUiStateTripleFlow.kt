/*
 * Exposes a flow of home UI states as a flow of section, live and VOD-series triples; the source
 * runs only when this flow is collected, once per collect call.
 */
package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.model.LiveStream
import com.lanvovia.iptv.data.model.SeriesItem
import com.lanvovia.iptv.data.model.VodStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HomeUiStateTripleFlow(
    private val source: Flow<HomeUiState>
) : Flow<Triple<Section, List<LiveStream>, Pair<List<VodStream>, List<SeriesItem>>>> {
    override suspend fun collect(
        collector: FlowCollector<Triple<Section, List<LiveStream>, Pair<List<VodStream>, List<SeriesItem>>>>
    ) {
        source.collect(HomeUiStateTripleCollector(collector))
    }
}
