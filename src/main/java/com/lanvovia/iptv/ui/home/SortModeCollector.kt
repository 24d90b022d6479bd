/*
 * Forwards only each home state's sort mode to the wrapped collector.
 */
package com.lanvovia.iptv.ui.home

import kotlinx.coroutines.flow.FlowCollector

internal class SortModeCollector(private val collector: FlowCollector<SortMode>) :
    FlowCollector<HomeUiState> {
    override suspend fun emit(value: HomeUiState) {
        collector.emit(value.sort)
    }
}
