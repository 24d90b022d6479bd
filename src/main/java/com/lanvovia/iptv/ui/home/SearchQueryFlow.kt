/*
 * Turns a flow of home UI states into a flow of their search strings, collecting the source only
 * on collect.
 */
package com.lanvovia.iptv.ui.home

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SearchQueryFlow(private val source: Flow<HomeUiState>) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(SearchQueryCollector(collector))
    }
}
