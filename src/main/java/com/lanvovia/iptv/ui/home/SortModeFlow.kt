/*
 * Derives a sort-mode flow from a home-state flow through an extension function and a private
 * wrapper class.
 */
package com.lanvovia.iptv.ui.home

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal fun Flow<HomeUiState>.sortMode(): Flow<SortMode> = SortModeFlow(this)

private class SortModeFlow(private val upstream: Flow<HomeUiState>) : Flow<SortMode> {
    override suspend fun collect(collector: FlowCollector<SortMode>) =
        upstream.collect(SortModeCollector(collector))
}
