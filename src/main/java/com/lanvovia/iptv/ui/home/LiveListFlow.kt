/*
 * Turns a home-state flow into a flow of live-stream lists; each collect starts its own upstream
 * collection, passed through LiveStreamsCollector.
 */
package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.model.LiveStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each access builds a new wrapper.
 */
internal val Flow<HomeUiState>.liveItems: Flow<List<LiveStream>>
    get() = LiveListFlow(this)

private class LiveListFlow(private val upstream: Flow<HomeUiState>) : Flow<List<LiveStream>> {
    override suspend fun collect(collector: FlowCollector<List<LiveStream>>) =
        upstream.collect(LiveStreamsCollector(collector))
}
