package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.model.SeriesItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emite [HomeUiState.series] de cada estado recebido. */
internal class SeriesListFlow(private val source: Flow<HomeUiState>) : Flow<List<SeriesItem>> {
    /**
     * One list per state, with no filtering of repeats or empty lists.
     */
    override suspend fun collect(collector: FlowCollector<List<SeriesItem>>) {
        source.collect(SeriesListCollector(collector))
    }
}
