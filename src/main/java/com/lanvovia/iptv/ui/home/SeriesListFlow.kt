/*
 * Offers the series lists of a home-state flow as an extension property backed by a private flow
 * wrapper.
 */
package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.model.SeriesItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each read builds a new wrapper.
 */
internal val Flow<HomeUiState>.seriesItems: Flow<List<SeriesItem>>
    get() = SeriesListFlow(this)

private class SeriesListFlow(private val upstream: Flow<HomeUiState>) : Flow<List<SeriesItem>> {
    override suspend fun collect(collector: FlowCollector<List<SeriesItem>>) =
        upstream.collect(SeriesListCollector(collector))
}
