/*
 * Narrows each home UI state to its search text, forwarding one string per received state.
 */
package com.lanvovia.iptv.ui.home

import kotlinx.coroutines.flow.FlowCollector

class SearchQueryCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<HomeUiState> {
    override suspend fun emit(value: HomeUiState) {
        // Emits only the search text.
        collector.emit(value.search)
    }
}
