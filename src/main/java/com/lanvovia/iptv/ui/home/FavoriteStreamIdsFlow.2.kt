package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.db.FavoriteEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect re-collects source and emits one id set per list.
 */
class FavoriteStreamIdsFlow(source: Flow<List<FavoriteEntity>>) : Flow<Set<Int>> {
    private val source = source

    override suspend fun collect(collector: FlowCollector<Set<Int>>) {
        source.collect(FavoriteStreamIdsCollector(collector))
    }
}
