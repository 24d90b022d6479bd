/*
 * Turns a flow of favourite lists into a flow of stream-id sets by wrapping each downstream
 * collector in UncheckedFavoriteStreamIdsCollector.
 */
package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.db.FavoriteEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect starts a new collection of source; nothing is shared between collectors.
 */
class UncheckedFavoriteStreamIdsFlow(private val source: Flow<List<FavoriteEntity>>) : Flow<Set<Int>> {

    override suspend fun collect(collector: FlowCollector<Set<Int>>) {
        source.collect(UncheckedFavoriteStreamIdsCollector(collector))
    }
}
