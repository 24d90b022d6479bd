/*
 * Forwards each home state to the wrapped collector as a pair of its live and vod lists, dropping
 * every other field.
 */
package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.model.LiveStream
import com.lanvovia.iptv.data.model.VodStream
import kotlinx.coroutines.flow.FlowCollector

internal class LiveAndVodCollector(
    private val collector: FlowCollector<Pair<List<LiveStream>, List<VodStream>>>,
) : FlowCollector<HomeUiState> {
    override suspend fun emit(value: HomeUiState) {
        collector.emit(Pair(value.live, value.vod))
    }
}
