/*
 * Turns a home-state flow into a flow of VOD lists; each collect starts its own upstream
 * collection through VodListCollector.
 */
package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.model.VodStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal val Flow<HomeUiState>.vodItems: Flow<List<VodStream>>
    get() = VodListFlow(this)

private class VodListFlow(private val upstream: Flow<HomeUiState>) : Flow<List<VodStream>> {
    // Suspends until the upstream flow completes or fails.
    override suspend fun collect(collector: FlowCollector<List<VodStream>>) =
        upstream.collect(VodListCollector(collector))
}
