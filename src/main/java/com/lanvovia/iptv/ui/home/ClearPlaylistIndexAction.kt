/*
 * Suspending action that clears one playlist's search index through the view model's DAO: tokens
 * first, then the playlist entries, then its metadata; the scope argument is unused.
 */
package com.lanvovia.iptv.ui.home

import kotlinx.coroutines.CoroutineScope

class ClearPlaylistIndexAction(
    private val viewModel: HomeViewModel,
    private val playlistKey: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val dao = viewModel.searchIndexDao
        dao.clearPlaylistTokens(playlistKey)
        dao.clearPlaylist(playlistKey)
        dao.clearMeta(playlistKey)
    }
}
