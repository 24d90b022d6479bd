package com.lanvovia.iptv.ui.home

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits the size of [HomeUiState.series] of every state it receives. */
internal class SeriesCountFlow(private val source: Flow<HomeUiState>) : Flow<Int> {
    /**
     * Emits once per state, so an unchanged count is emitted again.
     */
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(SeriesCountCollector(collector))
    }
}
