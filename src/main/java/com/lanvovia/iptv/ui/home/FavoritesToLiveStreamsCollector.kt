package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.db.FavoriteEntity
import com.lanvovia.iptv.data.model.LiveStream
import kotlinx.coroutines.flow.FlowCollector

class FavoritesToLiveStreamsCollector<T>(
    private val collector: FlowCollector<List<LiveStream>>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Erasure lets this cast check only List; a non-FavoriteEntity element fails inside map,
        // and empty input emits an empty list.
        val list = (value as List<FavoriteEntity>).map {
            LiveStream(
                stream_id = it.stream_id,
                name = it.name,
                stream_icon = it.icon
            )
        }
        collector.emit(list)
    }
}
