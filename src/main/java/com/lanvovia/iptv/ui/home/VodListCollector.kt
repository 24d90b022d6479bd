/*
 * Forwards each home state's vod list downstream, one emit per state.
 */
package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.model.VodStream
import kotlinx.coroutines.flow.FlowCollector

internal class VodListCollector(private val downstream: FlowCollector<List<VodStream>>) : FlowCollector<HomeUiState> {
    /**
     * Repeated lists are not dropped.
     */
    override suspend fun emit(value: HomeUiState) = downstream.emit(value.vod)
}
