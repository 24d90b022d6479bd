/*
 * Forwards each home state as its section plus live and vod counts, e.g. (section, 3, 0).
 */
package com.lanvovia.iptv.ui.home

import kotlinx.coroutines.flow.FlowCollector

internal class SectionCountsCollector(
    private val collector: FlowCollector<Triple<Section, Int, Int>>,
) : FlowCollector<HomeUiState> {
    override suspend fun emit(value: HomeUiState) {
        collector.emit(Triple(value.section, value.live.size, value.vod.size))
    }
}
