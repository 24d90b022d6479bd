/*
 * Emits live favorites for the active account, dropping the old account's list when it changes; a
 * null account gives an empty list.
 */
package com.lanvovia.iptv.ui.home

import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf

internal fun HomeViewModel.favoritesFlowLiveChannels() =
    account.flatMapLatest { account ->
        account?.let { favorites.list(account.playlistKey, "live") } ?: flowOf(emptyList())
    }
