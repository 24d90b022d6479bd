package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.db.FavoriteEntity
import kotlinx.coroutines.flow.FlowCollector

class FavoriteStreamIdsCollector<T>(
    private val collector: FlowCollector<Set<Int>>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // toSet drops duplicate stream ids; an empty list emits an empty set.
        collector.emit((value as List<FavoriteEntity>).map { it.stream_id }.toSet())
    }
}
