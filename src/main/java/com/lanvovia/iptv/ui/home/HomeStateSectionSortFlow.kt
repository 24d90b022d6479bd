/*
 * Cold flow that maps each upstream HomeUiState to a triple of section, active category id and
 * sort mode.
 */
package com.lanvovia.iptv.ui.home

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HomeStateSectionSortFlow(private val upstream: Flow<HomeUiState>) :
    Flow<Triple<Section, String?, SortMode>> {
    override suspend fun collect(collector: FlowCollector<Triple<Section, String?, SortMode>>) {
        // Nothing is deduplicated, so identical triples are emitted again on every upstream state.
        upstream.collect { state ->
            collector.emit(Triple(state.section, state.activeCategoryId, state.sort))
        }
    }
}
