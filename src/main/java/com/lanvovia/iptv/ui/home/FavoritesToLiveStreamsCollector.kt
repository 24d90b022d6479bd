/*
 * Adapts a downstream collector of live-stream lists so it accepts favorite lists, mapping each
 * favorite to a LiveStream that carries its id, name and icon.
 */
package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.db.FavoriteEntity
import com.lanvovia.iptv.data.model.LiveStream
import kotlinx.coroutines.flow.FlowCollector

class FavoritesToLiveStreamsCollector(
    private val collector: FlowCollector<List<LiveStream>>
) : FlowCollector<List<FavoriteEntity>> {
    override suspend fun emit(value: List<FavoriteEntity>) {
        // Empty input emits an empty list.
        val list = value.map {
            LiveStream(
                stream_id = it.stream_id,
                name = it.name,
                stream_icon = it.icon
            )
        }
        // Each incoming list produces exactly one emission downstream, in the same order.
        collector.emit(list)
    }
}
