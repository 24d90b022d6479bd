/*
 * Maps a home-state flow to (live, vod) pairs by routing the source through LiveAndVodCollector.
 */
package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.model.LiveStream
import com.lanvovia.iptv.data.model.VodStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits the `(live, vod)` pair of every state it receives. */
internal class LiveAndVodFlow(private val source: Flow<HomeUiState>) :
    Flow<Pair<List<LiveStream>, List<VodStream>>> {
    override suspend fun collect(collector: FlowCollector<Pair<List<LiveStream>, List<VodStream>>>) {
        // Each collect call runs its own collection of the source.
        source.collect(LiveAndVodCollector(collector))
    }
}
