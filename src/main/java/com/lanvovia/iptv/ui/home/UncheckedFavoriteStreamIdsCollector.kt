/*
 * Passes a downstream collector of stream-id sets each emitted favourite list as the set of its
 * entries' stream_id values.
 */
package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.db.FavoriteEntity
import kotlinx.coroutines.flow.FlowCollector

class UncheckedFavoriteStreamIdsCollector<T>(
    private val collector: FlowCollector<Set<Int>>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Duplicate ids collapse to one; a non-List value throws ClassCastException.
        collector.emit((value as List<FavoriteEntity>).map { it.stream_id }.toSet())
    }
}
