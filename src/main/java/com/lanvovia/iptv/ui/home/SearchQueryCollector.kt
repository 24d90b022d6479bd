package com.lanvovia.iptv.ui.home

import kotlinx.coroutines.flow.FlowCollector

class SearchQueryCollector<T>(
    private val collector: FlowCollector<String>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Emits only the search text; a non-HomeUiState value throws ClassCastException.
        collector.emit((value as HomeUiState).search)
    }
}
