/*
 * Forwards each favorite list to the wrapped collector as its set of stream ids.
 */
package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.db.FavoriteEntity
import kotlinx.coroutines.flow.FlowCollector

internal class FavoriteStreamIdsCollector(private val collector: FlowCollector<Set<Int>>) :
    FlowCollector<List<FavoriteEntity>> {
    override suspend fun emit(value: List<FavoriteEntity>) {
        // Duplicate ids collapse, so ids 5, 5, 7 become {5, 7}.
        collector.emit(value.map { it.stream_id }.toSet())
    }
}
