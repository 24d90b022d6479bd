/*
 * Cold flow that maps each upstream account to its playlist key, emitting null for a null account.
 */
package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.repo.Account

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PlaylistKeyFlow(private val upstream: Flow<Account?>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Repeated keys pass straight through unfiltered.
        upstream.collect { account -> collector.emit(account?.playlistKey) }
    }
}
