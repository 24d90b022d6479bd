package com.lanvovia.iptv.ui.home

import android.app.Application
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvovia.iptv.data.db.SearchIndexDao
import com.lanvovia.iptv.data.db.SearchIndexEntity
import com.lanvovia.iptv.data.repo.SessionRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class HomeViewModel(application: Application) : ViewModel() {

    private val memoryInfo = MemoryInfo.get(application)
    private val lowMemoryMode = memoryInfo.isLowMemory
    private val session = SessionRepository(application)
    private var globalSearchJob: Job? = null
    private var globalSearchRunId: Long = 0L
    private val searchIndexDao: SearchIndexDao = AppDatabase.get(application).searchIndexDao()
    private val _globalSearch = MutableStateFlow(GlobalSearchUiState())
    private val globalSearchIndexes = LinkedHashMap<String, GlobalSearchIndex>()
    private val globalSearchResultCache = object : LinkedHashMap<String, SearchBucket>() {}

    private suspend fun searchTypeFromRoom(
        playlistKey: String?,
        type: String,
        normalizedQuery: String,
        limit: Int
    ): SearchBucket {
        val startedAt = System.currentTimeMillis()
        val tokens = searchTokens(normalizedQuery)
        // The longest token drives the index lookups; a query with no tokens returns an empty
        // bucket with no more results.
        val primaryToken = tokens.maxByOrNull { it.length } ?: return SearchBucket(emptyList(), false)
        val primaryPrefixEnd = tokenPrefixEnd(primaryToken)
        val maxCandidateLimit = if (lowMemoryMode) 180 else 320
        // Example: limit 50 gives 201 candidates, capped at 180 in low-memory mode (320
        // otherwise), but never below limit + 1.
        val candidateLimit = (limit * 4 + 1).coerceAtMost(maxCandidateLimit).coerceAtLeast(limit + 1)
        // Example: limit 50 gives 101, capped at 90 in low-memory mode.
        val containsFallbackLimit = (limit * 2 + 1).coerceAtMost(if (lowMemoryMode) 90 else 180).coerceAtLeast(limit + 1)
        var limitReached = false
        val candidates = linkedMapOf<Int, SearchIndexEntity>()
        var prefixCount = 0
        var namePrefixCount = 0
        var containsCount = 0
        var likeCount = 0
        fun addRows(rows: List<SearchIndexEntity>, requestedLimit: Int) {
            if (rows.size >= requestedLimit) {
                limitReached = true
            }
            rows.forEach { row ->
                if (!candidates.containsKey(row.item_id)) {
                    candidates[row.item_id] = row
                }
            }
        }
        // Prefix lookups first; the contains/LIKE fallbacks only run while too few candidates were found.
        withContext(Dispatchers.IO) {
            val prefixRows =
                searchIndexDao.searchByTokenPrefix(playlistKey, type, primaryToken, primaryPrefixEnd, candidateLimit)
            prefixCount = prefixRows.size
            addRows(prefixRows, candidateLimit)
            val phraseRows = searchIndexDao.searchByNamePrefix(
                playlistKey,
                type,
                normalizedQuery,
                tokenPrefixEnd(normalizedQuery),
                candidateLimit
            )
            namePrefixCount = phraseRows.size
            addRows(phraseRows, candidateLimit)
            // Queries shorter than 3 characters never run the contains lookups.
            if (normalizedQuery.length >= 3 && candidates.size < limit + 1) {
                val containsRows =
                    searchIndexDao.searchByTokenContains(playlistKey, type, likeContainsPattern(primaryToken), containsFallbackLimit)
                containsCount = containsRows.size
                addRows(containsRows, containsFallbackLimit)
            }
            if (normalizedQuery.length >= 3 && candidates.size < limit + 1) {
                val likeRows =
                    searchIndexDao.searchByLimitedLike(playlistKey, type, likeContainsPattern(normalizedQuery), containsFallbackLimit)
                likeCount = likeRows.size
                addRows(likeRows, containsFallbackLimit)
            }
        }
        // Lookups matched only the primary token or the whole phrase, so every row is checked
        // again against the full query and all tokens.
        val finalRows = candidates.values.asSequence()
            .filter { row -> matchesSearchQuery(row.search_key, normalizedQuery, tokens) }
            .map { row -> toSearchEntry(row).item }
            .take(limit + 1)
            .toList()
        Log.d(
            "Search",
            "query playlist=${playlistLogKey(playlistKey)} type=$type queryLen=${normalizedQuery.length} " +
                "prefix=$prefixCount namePrefix=$namePrefixCount contains=$containsCount like=$likeCount final=${finalRows.size.coerceAtMost(limit)} ms=${System.currentTimeMillis() - startedAt}"
        )
        // More results are reported when over limit rows matched, or when any lookup filled its
        // cap, since the table may hold rows beyond it.
        return SearchBucket(finalRows.take(limit), finalRows.size > limit || limitReached)
    }

    private fun clearGlobalSearch(releaseCatalogs: Boolean) {
        // Bumped on every clear, so any search started earlier holds an older id than the current
        // one.
        globalSearchRunId += 1L
        globalSearchJob?.cancel()
        _globalSearch.value = GlobalSearchUiState()
        if (releaseCatalogs) {
            globalSearchResultCache.clear()
            globalSearchIndexes.clear()
        }
    }

    fun logout(onDone: () -> Unit) = viewModelScope.launch {
        session.clear()
        onDone()
    }

    override fun onCleared() {
        super.onCleared()
        // viewModelScope cancels its own coroutines; this only logs the event.
        Log.d("Memory", "HomeViewModel cleared — coroutines cancelled")
    }
}
