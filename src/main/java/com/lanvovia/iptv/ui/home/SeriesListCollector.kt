/*
 * Forwards the series list of each home state to the wrapped collector as is, without copying.
 */
package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.model.SeriesItem
import kotlinx.coroutines.flow.FlowCollector

internal class SeriesListCollector(private val collector: FlowCollector<List<SeriesItem>>) :
    FlowCollector<HomeUiState> {
    override suspend fun emit(value: HomeUiState) {
        collector.emit(value.series)
    }
}
