package com.lanvovia.iptv.ui.home

/**
 * In-memory LRU cache of [GlobalSearchUiState] keyed by string.
 * Holds fewer entries while low-memory mode is on.
 */
internal class GlobalSearchResultCache(
    private val homeViewModel: HomeViewModel,
) : LinkedHashMap<String, GlobalSearchUiState>(
    /* initialCapacity = */ 32,
    /* loadFactor = */ 0.75f,
    /* accessOrder = */ true,
) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, GlobalSearchUiState>?): Boolean {
        // Checked on each put: after switching to low-memory mode, each insertion evicts at most
        // one least-recently-used entry.
        val capacity = if (homeViewModel.lowMemoryMode) 12 else 36
        return size > capacity
    }
}
