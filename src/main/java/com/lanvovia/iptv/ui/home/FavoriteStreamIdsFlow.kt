package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.db.FavoriteEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Turns each list of favorites into the set of its `stream_id` values. */
internal class FavoriteStreamIdsFlow(private val source: Flow<List<FavoriteEntity>>) :
    Flow<Set<Int>> {
    /**
     * Each call re-collects source, so every collector gets its own upstream run and nothing is
     * cached.
     */
    override suspend fun collect(collector: FlowCollector<Set<Int>>) {
        source.collect(FavoriteStreamIdsCollector(collector))
    }
}
