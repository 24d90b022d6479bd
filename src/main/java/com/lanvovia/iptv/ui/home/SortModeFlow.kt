package com.lanvovia.iptv.ui.home

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emite [HomeUiState.sort] de cada estado recebido. */
internal class SortModeFlow(private val source: Flow<HomeUiState>) : Flow<SortMode> {
    /**
     * Every upstream state emits its sort, even when it repeats the previous one.
     */
    override suspend fun collect(collector: FlowCollector<SortMode>) {
        source.collect(SortModeCollector(collector))
    }
}
