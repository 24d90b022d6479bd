/*
 * Collector that acts when the active search playlist key changes: it cancels any running global
 * search, clears its UI state and drops cached results for other playlists.
 */
package com.lanvovia.iptv.ui.home

import kotlinx.coroutines.flow.FlowCollector

class SearchPlaylistKeyCollector(
    private val viewModel: HomeViewModel,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        val key = value
        // An unchanged key returns early, so nothing is reset.
        if (viewModel.activeSearchPlaylistKey == key) return
        viewModel.activeSearchPlaylistKey = key

        viewModel.globalSearchJob?.cancel()
        viewModel._globalSearch.value = GlobalSearchUiState()
        // Keeps only entries prefixed "key:"; with key "p1", "p1:abc" stays and "p2:abc" goes,
        // while a null key keeps everything.
        viewModel.globalSearchResultCache.entries.removeAll { (cacheKey, _) ->
            key != null && !cacheKey.startsWith("$key:")
        }
    }
}
