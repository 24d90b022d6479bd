package com.lanvovia.iptv.ui.home

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits a `Triple` of the section and the sizes of the live and vod lists of every state. */
internal class SectionCountsFlow(private val source: Flow<HomeUiState>) :
    Flow<Triple<Section, Int, Int>> {
    /**
     * Emits once per state, even when the triple equals the last one.
     */
    override suspend fun collect(collector: FlowCollector<Triple<Section, Int, Int>>) {
        source.collect(SectionCountsCollector(collector))
    }
}
