package com.lanvovia.iptv.ui.home

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvovia.iptv.data.repo.Account
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

class HomeViewModel : ViewModel() {
    companion object {
        private const val searchDebounceMs = 300L
    }


    // ── Global Search ─────────────────────────────────────────────────────────


    private val _globalSearch = MutableStateFlow(GlobalSearchUiState())

    private var globalSearchJob: Job? = null

    private var globalSearchRunId = 0L

    private val globalSearchIndexes = LinkedHashMap<String, GlobalSearchIndex>()

    private val globalSearchIndexJobs = mutableMapOf<String, Job>()

    /**
     * Access-ordered map (third argument true), so reads refresh an entry and the least recently
     * used entry is evicted once size exceeds globalSearchResultCacheLimit.
     */
    private val globalSearchResultCache =
        object : java.util.LinkedHashMap<String, GlobalSearchUiState>(16, 0.75f, true) {
            override fun removeEldestEntry(
                eldest: MutableMap.MutableEntry<String, GlobalSearchUiState>
            ): Boolean = size > globalSearchResultCacheLimit
        }

    fun updateGlobalSearch(query: String) {
        val typed = query
        // Queries under 2 characters after trimming reset the state, but the untrimmed text is
        // kept for display.
        if (typed.trim().length < 2) {
            // Bumping the id makes the id held by any earlier run differ from the current one,
            // even though no new run starts.
            globalSearchRunId++
            globalSearchJob?.cancel()
            _globalSearch.value = GlobalSearchUiState(query = typed)
            return
        }
        _globalSearch.value = _globalSearch.value.copy(
            query = typed,
            loading = true,
            tvItems = null,
            resultLimit = 30,
            autoExtendAttempts = null,
        )
        runGlobalSearch(
            query = typed,
            resultLimit = 30,
            debounceMs = searchDebounceMs,
        )
    }

    fun loadMoreGlobalSearchResults() {
        val current = _globalSearch.value
        val normalized = current.query.trim()
        // Ignore while a run is loading, so an extension does not cancel it.
        if (normalized.length < 2 || current.loading) return
        if (!(current.tvHasMore || current.moviesHasMore || current.seriesHasMore)) return
        // The limit grows in steps of 30 and is capped at 96: 30, 60, 90, then 96. Once it is 96
        // the next value equals it and the call returns.
        val nextLimit = (current.resultLimit + 30).coerceAtMost(96)
        if (nextLimit == current.resultLimit) return
        runGlobalSearch(query = current.query, resultLimit = nextLimit, debounceMs = 0L)
    }

    private fun runGlobalSearch(
        query: String,
        resultLimit: Int,
        debounceMs: Long,
    ) {
        val typed = query
        val normalized = searchKey(typed)
        globalSearchRunId++
        val runId = globalSearchRunId
        globalSearchJob?.cancel()
        val immediatePlaylistKey = account.value?.playlistKey
        if (immediatePlaylistKey != null) {
            // Cached results are only reused once the playlist's index is complete.
            val cached = globalSearchResultCache["$immediatePlaylistKey:$normalized:$resultLimit"]
                ?.takeIf { globalSearchIndexes[immediatePlaylistKey]?.complete == true }
            if (cached != null) {
                _globalSearch.value = cached.copy(
                    query = typed,
                    loading = false,
                )
                return
            }
        }
        globalSearchJob = viewModelScope.launch {
            executeGlobalSearch(
                debounceMs = debounceMs,
                typed = typed,
                resultLimit = resultLimit,
                immediatePlaylistKey = immediatePlaylistKey,
                normalized = normalized,
                runId = runId,
            )
        }
    }


    private fun prewarmGlobalSearchIndex() {
        if (lowMemoryMode) return
        val playlistKey = account.value?.playlistKey ?: return
        prewarmGlobalSearchIndex(playlistKey)
    }

    private fun prewarmGlobalSearchIndex(playlistKey: String) {
        if (lowMemoryMode) return
        // The placeholder below is stored before the launch, so a second call while the persisted
        // load is pending returns here instead of loading twice.
        if (globalSearchIndexes.containsKey(playlistKey) || globalSearchIndexJobs.containsKey(playlistKey)) return
        rememberGlobalSearchIndex(playlistKey, GlobalSearchIndex())
        viewModelScope.launch {
            val persisted = loadPersistedGlobalSearchIndex(playlistKey)
            if (persisted != null) {
                rememberGlobalSearchIndex(playlistKey, persisted)
                refreshCurrentGlobalSearchForIndex(playlistKey)
                return@launch
            }
            // Nothing persisted: drop the placeholder and build the index from scratch.
            globalSearchIndexes.remove(playlistKey)
            startGlobalSearchIndexJob(playlistKey)
        }
    }

    private suspend fun awaitActiveSearchPlaylistKey(): String? {
        // Without a current account, wait up to 2 s for one to be emitted.
        return account.value?.playlistKey
            ?: withTimeoutOrNull(2_000L) {
                account.first { isSearchAccountReady(it) }?.playlistKey
            }
    }

    private suspend fun getOrStartGlobalSearchIndex(playlistKey: String): GlobalSearchIndex {
        // Order: the in-memory index first, then the persisted one, and a fresh build only when
        // neither exists.
        globalSearchIndexes[playlistKey]?.let { return it }
        loadPersistedGlobalSearchIndex(playlistKey)?.let {
            rememberGlobalSearchIndex(playlistKey, it)
            return it
        }
        val snapshot = account.value?.takeIf { it.playlistKey == playlistKey }
            ?: withTimeoutOrNull(1_000L) { snapshotPlaylistAccount(playlistKey) }
        startGlobalSearchIndexJob(playlistKey, snapshot)
        // When no index was installed, return a placeholder that counts as complete only
        // if no account could be resolved.
        return globalSearchIndexes[playlistKey] ?: GlobalSearchIndex(complete = snapshot == null)
    }

    private fun startGlobalSearchIndexJob(
        playlistKey: String,
        accountSnapshot: Account? = account.value?.takeIf { it.playlistKey == playlistKey },
    ): Job? = globalSearchIndexJobs[playlistKey] ?: run {
        // Without an account snapshot there is nothing to build from; leave no placeholder behind.
        if (accountSnapshot == null) {
            Log.d("Search", "index start skipped playlist=${playlistLogKey(playlistKey)} account_not_ready")
            return@run null
        }
        val index = GlobalSearchIndex()
        rememberGlobalSearchIndex(playlistKey, index)
        val buildJob = viewModelScope.launch {
            buildGlobalSearchIndexIncremental(playlistKey, accountSnapshot)
        }
        globalSearchIndexJobs[playlistKey] = buildJob
        // This also runs when the job is cancelled, so cancelled builds release their entry.
        buildJob.invokeOnCompletion {
            // Only remove the entry if it still points at this job, so a newer build started for
            // the same playlist keeps its entry.
            if (globalSearchIndexJobs[playlistKey] == buildJob) {
                globalSearchIndexJobs.remove(playlistKey)
            }
        }
        buildJob
    }

}
