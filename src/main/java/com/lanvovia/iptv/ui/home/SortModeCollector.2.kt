package com.lanvovia.iptv.ui.home

import kotlinx.coroutines.flow.FlowCollector

internal class SortModeCollector(private val downstream: FlowCollector<SortMode>) : FlowCollector<HomeUiState> {
    /**
     * Suspends until downstream accepts the value, so slow collectors hold up upstream.
     */
    override suspend fun emit(value: HomeUiState) = downstream.emit(value.sort)
}
