/*
 * Reduces each home UI state to its live-stream list and passes that list to the wrapped
 * collector.
 */
package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.model.LiveStream
import kotlinx.coroutines.flow.FlowCollector

class LiveStreamsCollector(
    private val collector: FlowCollector<List<LiveStream>>
) : FlowCollector<HomeUiState> {
    override suspend fun emit(value: HomeUiState) {
        // Forwards the live list as is.
        collector.emit(value.live)
    }
}
