/*
 * Forwards each home state as its series count, so an empty list emits 0.
 */
package com.lanvovia.iptv.ui.home

import kotlinx.coroutines.flow.FlowCollector

internal class SeriesCountCollector(private val collector: FlowCollector<Int>) :
    FlowCollector<HomeUiState> {
    override suspend fun emit(value: HomeUiState) {
        collector.emit(value.series.size)
    }
}
