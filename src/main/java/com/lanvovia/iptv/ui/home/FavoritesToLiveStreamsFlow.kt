/*
 * Presents a flow of favorite lists as a flow of live-stream lists; each collect call collects the
 * source anew through the converting collector.
 */
package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.db.FavoriteEntity
import com.lanvovia.iptv.data.model.LiveStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FavoritesToLiveStreamsFlow(
    private val source: Flow<List<FavoriteEntity>>
) : Flow<List<LiveStream>> {
    override suspend fun collect(collector: FlowCollector<List<LiveStream>>) {
        source.collect(FavoritesToLiveStreamsCollector(collector))
    }
}
