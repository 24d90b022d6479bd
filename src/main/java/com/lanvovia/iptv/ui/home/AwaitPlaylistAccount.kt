package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.repo.Account
import kotlinx.coroutines.flow.first

/** Waits until [HomeViewModel.account] emits an account whose playlist key is [playlistKey]. */
internal suspend fun HomeViewModel.awaitPlaylistAccount(playlistKey: String): Account? =
    account.first { it?.playlistKey == playlistKey }
