package com.lanvovia.iptv.ui.home

import android.util.Log
import androidx.lifecycle.ViewModel
import com.lanvovia.iptv.data.repo.UserFacingErrors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class HomeViewModel : ViewModel() {

    private suspend fun persistSearchEntries(playlistFingerprint: String, type: String, entries: List<SearchEntry>) {
        withContext(Dispatchers.IO) {
            TODO()
        }
    }

    /**
     * Builds a search index from one uncategorized fetch and returns the entry count with status
     * "complete", "partial" or "unavailable".
     */
    private suspend fun <T> indexUncategorizedFallback(
        playlistFingerprint: String,
        type: String,
        fetch: suspend () -> List<T>,
        toEntries: suspend (List<T>) -> List<SearchEntry>,
    ): SearchIndexBuildResult {
        val playlistKey = playlistLogKey(playlistFingerprint)
        // A failed fetch is logged and then handled like an empty result, so callers get
        // "unavailable" instead of an exception.
        val fetched = runCatching { fetch() }.onFailure { error ->
            Log.d(
                "Search",
                "uncategorized fetch failed playlist=$playlistKey type=$type error=${UserFacingErrors.search(error)}",
            )
        }
        val items = fetched.getOrElse { emptyList() }
        if (items.isEmpty()) {
            Log.d("Search", "uncategorized fallback empty playlist=$playlistKey type=$type")
            return SearchIndexBuildResult(0, "unavailable")
        }
        // Only the first maxItems items are indexed; the rest are dropped and the index is marked partial.
        val maxItems = 50000
        val total = items.size
        val capped = if (total > maxItems) {
            Log.d("Search", "uncategorized capped playlist=$playlistKey type=$type total=$total cap=$maxItems")
            items.take(maxItems)
        } else {
            items
        }
        // Status follows the fetched total, not the capped size: 60000 items index 50000 and
        // report "partial", while exactly 50000 stays "complete".
        val status = if (total > maxItems) {
            "partial"
        } else {
            "complete"
        }
        val entries = toEntries(capped)
        // If conversion yields no entries, nothing is persisted, even though items were fetched.
        if (entries.isEmpty()) {
            Log.d("Search", "uncategorized produced no entries playlist=$playlistKey type=$type fetched=$total")
            return SearchIndexBuildResult(0, "unavailable")
        }
        persistSearchEntries(playlistFingerprint, type, entries)
        Log.d("Search", "uncategorized indexed playlist=$playlistKey type=$type count=${entries.size} status=$status")
        return SearchIndexBuildResult(entries.size, status)
    }
}
