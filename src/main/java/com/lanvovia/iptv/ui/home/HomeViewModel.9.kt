package com.lanvovia.iptv.ui.home

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvovia.iptv.data.db.SearchIndexDao
import com.lanvovia.iptv.data.repo.Account
import com.lanvovia.iptv.data.repo.IptvRepository
import com.lanvovia.iptv.data.repo.UserFacingErrors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class HomeViewModel(
    private val repo: IptvRepository,
    private val searchIndexDao: SearchIndexDao,
) : ViewModel() {
    private companion object {
        /**
         * 3 days, which is 259,200,000 ms.
         */
        val SEARCH_INDEX_FRESH_MS = 3L * 24L * 60L * 60L * 1000L
    }
    private var activeSearchPlaylistKey: String? = null
    private var globalSearchRunId = 0L
    private val _globalSearch = MutableStateFlow(GlobalSearchUiState())
    private val globalSearchIndexes = LinkedHashMap<String, GlobalSearchIndex>()
    private val globalSearchResultCache = LinkedHashMap<String, GlobalSearchUiState>()
    private suspend fun loadPersistedGlobalSearchIndex(playlistKey: String): GlobalSearchIndex? = withContext(Dispatchers.IO) {
        val meta = searchIndexDao.meta(playlistKey)
        if (meta == null) {
            Log.d("Search", "cache miss playlist=${playlistLogKey(playlistKey)} reason=no_meta")
            return@withContext null
        }
        // If the clock moved backwards the age is negative, and the index counts as fresh.
        val age = System.currentTimeMillis() - meta.built_at
        if (age > SEARCH_INDEX_FRESH_MS) {
            Log.d("Search", "cache miss playlist=${playlistLogKey(playlistKey)} reason=stale")
            return@withContext null
        }
        val indexedRows = searchIndexDao.count(playlistKey)
        val expectedRows = meta.live_count + meta.movie_count + meta.series_count
        // A row count that differs from the stored totals means the index was only partly written.
        // Zero expected rows is accepted only when every section was unavailable.
        if (indexedRows != expectedRows || (expectedRows <= 0 && !allSectionsUnavailable(meta))) {
            Log.d("Search", "cache miss playlist=${playlistLogKey(playlistKey)} reason=invalid_counts rows=$indexedRows/$expectedRows")
            return@withContext null
        }
        // Индекс, в котором есть только каналы, считается устаревшим и пересобирается.
        val missingCoreSections = meta.live_count > 0 && meta.movie_count == 0 && meta.series_count == 0
        if (missingCoreSections) {
            Log.d("Search", "cache miss playlist=${playlistLogKey(playlistKey)} reason=legacy_live_only_index (movie_status=${meta.movie_status} series_status=${meta.series_status})")
            return@withContext null
        }
        Log.d("Search", "cache hit playlist=${playlistLogKey(playlistKey)} rows=$indexedRows")
        GlobalSearchIndex(true, meta.live_status, meta.movie_status, meta.series_status)
    }
    // Keeps only the three most recently stored playlist indexes.
    private fun rememberGlobalSearchIndex(playlistKey: String, index: GlobalSearchIndex) {
        globalSearchIndexes[playlistKey] = index
        // LinkedHashMap keeps insertion order, and re-putting an existing key keeps its old
        // position, so the first key is the earliest inserted one.
        while (globalSearchIndexes.size > 3) {
            val oldest = globalSearchIndexes.keys.firstOrNull() ?: break
            globalSearchIndexes.remove(oldest)
        }
    }
    private suspend fun updateGlobalSearchIndex(playlistKey: String, transform: (GlobalSearchIndex) -> GlobalSearchIndex) {
        // A playlist with no stored index starts from the default GlobalSearchIndex.
        val updated = transform(globalSearchIndexes[playlistKey] ?: GlobalSearchIndex())
        rememberGlobalSearchIndex(playlistKey, updated)
        // Cached results for this playlist were built from the old index, so they are dropped
        // before the refresh.
        clearSearchResultCacheForPlaylist(playlistKey)
        refreshCurrentGlobalSearchForIndex(playlistKey)
    }
    private fun refreshCurrentGlobalSearchForIndex(playlistKey: String) {
        val currentState = _globalSearch.value
        val normalized = searchKey(currentState.query)
        // Nothing is refreshed unless the search is for this playlist and the normalized query has
        // at least 2 characters.
        if (activeSearchPlaylistKey != playlistKey || normalized.length < 2) return
        // Run id, limit and query are captured before launching so the result is checked against
        // the state that started it.
        val runId = globalSearchRunId
        val limit = currentState.resultLimit
        val typedQuery = currentState.query
        val index = globalSearchIndexes[playlistKey] ?: return
        viewModelScope.launch {
            val result = searchGlobalIndex(playlistKey, normalized, typedQuery, limit)
            // Drops the result if a newer search started, the playlist changed or the query
            // changed while this search ran.
            if (runId != globalSearchRunId || activeSearchPlaylistKey != playlistKey || searchKey(_globalSearch.value.query) != normalized) return@launch
            val finalResults = result.tv.isNotEmpty() || result.movies.isNotEmpty() || result.series.isNotEmpty()
            _globalSearch.value = result.copy(
                isSearching = false,
                showEmptyHint = !index.complete && !finalResults,
                isIndexing = !index.complete,
                error = null,
                partialNotice = partialNotice(index)
            )
        }
    }
    private fun clearSearchResultCacheForPlaylist(playlistKey: String) {
        // The trailing colon keeps one playlist from clearing another whose key merely starts with
        // the same text.
        globalSearchResultCache.entries.removeAll { it.key.startsWith("$playlistKey:") }
    }
    private suspend fun indexLiveEntries(playlistKey: String, account: Account): SearchIndexBuildResult {
        // A failed category fetch is logged and treated as no categories instead of aborting the
        // build.
        val categories = runCatching {
            repo.liveCategories(account.server, account.username, account.password)
        }.getOrElse {
            Log.d("Search", "index categories unavailable playlist=${playlistLogKey(playlistKey)} type=live error=${UserFacingErrors.search(it)}")
            emptyList()
        }
        return indexSearchCategories(
            playlistKey = playlistKey,
            type = "live",
            categories = categories,
            idOf = { it.stream_id },
            load = { repo.liveStreams(account.server, account.username, account.password, it) },
            fallback = { repo.liveStreams(account.server, account.username, account.password, null) }
        )
    }
    private suspend fun indexMovieEntries(playlistKey: String, account: Account): SearchIndexBuildResult =
        indexUncategorizedFallback(
            playlistKey = playlistKey,
            type = "movie",
            load = { repo.vodStreams(account.server, account.username, account.password, null) },
            fallback = { repo.vodStreams(account.server, account.username, account.password, null) }
        )
    private suspend fun indexSeriesEntries(playlistKey: String, account: Account): SearchIndexBuildResult =
        indexUncategorizedFallback(
            playlistKey = playlistKey,
            type = "series",
            load = { repo.series(account.server, account.username, account.password, null) },
            fallback = { repo.series(account.server, account.username, account.password, null) }
        )
}
