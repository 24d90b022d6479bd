/*
 * Runs one debounced global search for HomeViewModel and writes its progress, results or error
 * into _globalSearch. After the optional delay, every state write is guarded by isCurrentSearch,
 * so a run with an older runId or another query never overwrites newer state. Results come from
 * globalSearchResultCache when the playlist index is complete, otherwise from searchGlobalIndex,
 * and are cached only once that index is complete. Cancellation clears loading and rethrows, while
 * other exceptions become a user-facing error.
 */
package com.lanvovia.iptv.ui.home

import android.util.Log
import com.lanvovia.iptv.data.repo.UserFacingErrors
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal suspend fun HomeViewModel.runGlobalSearchJob(
    runId: Long,
    normalized: String,
    typed: String,
    limit: Int,
    debounceMs: Long,
    immediatePlaylistKey: String?
) {
    if (debounceMs > 0) {
        delay(debounceMs)
    }
    // Re-checked after the delay because a newer run or query change may have happened while
    // waiting.
    if (!isCurrentSearch(runId, normalized)) return
    _globalSearch.value = _globalSearch.value.copy(
        query = typed,
        loading = true,
        error = null,
        resultLimit = limit,
        notice = null
    )
    try {
        val playlistKey = immediatePlaylistKey ?: awaitActiveSearchPlaylistKey()
        if (playlistKey == null) {
            if (isCurrentSearch(runId, normalized)) {
                _globalSearch.value = _globalSearch.value.copy(
                    loading = false,
                    error = "Playlist is not ready yet"
                )
            }
            return
        }
        // Limit is part of the key, so playlist "p1", query "news" and limit 50 give "p1:news:50",
        // separate from the same query at limit 100.
        val resultKey = "$playlistKey:$normalized:$limit"
        val cached = globalSearchResultCache[resultKey]
        // Cached results are only reused once the playlist index is fully built.
        if (cached != null && globalSearchIndexes[playlistKey]?.complete == true) {
            if (isCurrentSearch(runId, normalized)) {
                _globalSearch.value = cached.copy(
                    query = typed,
                    loading = false
                )
            }
            return
        }
        val index = getOrStartGlobalSearchIndex(playlistKey)
        val startedAt = System.currentTimeMillis()
        val result = searchGlobalIndex(playlistKey, normalized, typed, limit)
        val hasAnyResult = !(result.tv.isEmpty() && result.movies.isEmpty() && result.series.isEmpty())
        val finalResult = result.copy(
            loading = false,
            indexing = !index.complete && !hasAnyResult,
            notice = partialNotice(index)
        )
        if (index.complete) {
            // Results from an incomplete index are not cached, so a later search can find more.
            globalSearchResultCache[resultKey] = finalResult
        }
        if (isCurrentSearch(runId, normalized)) {
            _globalSearch.value = finalResult
        }
        Log.d(
            "Search",
            "queryLen=${normalized.length} limit=$limit playlist=${playlistLogKey(playlistKey)} " +
                "complete=${index.complete} tv=${result.tv.size}${if (result.tvHasMore) "+" else ""} " +
                "movies=${result.movies.size}${if (result.moviesHasMore) "+" else ""} " +
                "series=${result.series.size}${if (result.seriesHasMore) "+" else ""} " +
                "ms=${System.currentTimeMillis() - startedAt}"
        )
    } catch (error: CancellationException) {
        if (isCurrentSearch(runId, normalized)) {
            _globalSearch.value = _globalSearch.value.copy(loading = false)
        }
        // Rethrown so coroutine cancellation still propagates to the caller.
        throw error
    } catch (error: Exception) {
        if (isCurrentSearch(runId, normalized)) {
            _globalSearch.value = _globalSearch.value.copy(
                loading = false,
                error = UserFacingErrors.search(error)
            )
        }
    } finally {
        // Clears loading on any exit that left it set, but only while this run is still current.
        if (isCurrentSearch(runId, normalized) && _globalSearch.value.loading) {
            _globalSearch.value = _globalSearch.value.copy(loading = false)
        }
    }
}

// A newer run or a changed query makes this run's results stale.
private fun HomeViewModel.isCurrentSearch(runId: Long, normalized: String): Boolean =
    runId == globalSearchRunId && searchKey(_globalSearch.value.query) == normalized
