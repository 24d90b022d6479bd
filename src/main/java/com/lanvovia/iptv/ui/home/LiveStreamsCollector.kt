package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.model.LiveStream
import kotlinx.coroutines.flow.FlowCollector

class LiveStreamsCollector<T>(
    private val collector: FlowCollector<List<LiveStream>>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Forwards the live list as is; a non-HomeUiState value throws ClassCastException.
        collector.emit((value as HomeUiState).live)
    }
}
