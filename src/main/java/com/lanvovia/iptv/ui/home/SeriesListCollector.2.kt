package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.model.SeriesItem
import kotlinx.coroutines.flow.FlowCollector

internal class SeriesListCollector(private val downstream: FlowCollector<List<SeriesItem>>) : FlowCollector<HomeUiState> {
    /**
     * Passes value.series through; equal consecutive lists are still emitted.
     */
    override suspend fun emit(value: HomeUiState) = downstream.emit(value.series)
}
