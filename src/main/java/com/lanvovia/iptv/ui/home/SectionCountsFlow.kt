package com.lanvovia.iptv.ui.home

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emite um `Triple` com a seção e os tamanhos das listas live e vod de cada estado. */
internal class SectionCountsFlow(private val source: Flow<HomeUiState>) :
    Flow<Triple<Section, Int, Int>> {
    /**
     * Emits once per state, even when the triple equals the last one.
     */
    override suspend fun collect(collector: FlowCollector<Triple<Section, Int, Int>>) {
        source.collect(SectionCountsCollector(collector))
    }
}
