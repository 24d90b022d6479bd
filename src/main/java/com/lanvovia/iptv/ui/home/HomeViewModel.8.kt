package com.lanvovia.iptv.ui.home

import android.util.Log
import androidx.lifecycle.ViewModel
import com.lanvovia.iptv.data.repo.Account
import com.lanvovia.iptv.data.repo.UserFacingErrors
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class HomeViewModel : ViewModel() {
    private lateinit var searchDao: SearchDao
    private var activeSearchPlaylistKey: String? = null
    private lateinit var _globalSearch: MutableStateFlow<GlobalSearchUiState>

    // Rebuilds the search index of one playlist: live, movies, then series,
    // publishing the partial status after each step before the final index.
    private suspend fun buildGlobalSearchIndexIncremental(playlistKey: String, account: Account) {
        val logKey = playlistLogKey(playlistKey)
        val started = System.currentTimeMillis()
        try {
            Log.d("Search", "index start playlist=$logKey")
            // Old rows for this playlist are deleted first, so re-indexing does not leave earlier
            // entries beside the new ones.
            withContext(
                Dispatchers.IO
            ) { searchDao.deleteSearchItemsForPlaylist(playlistKey) }
            val live = indexLiveEntries(playlistKey = playlistKey, account = account)
            // loaded stays false while movies and series are still pending.
            updateGlobalSearchIndex(playlistKey) { it.copy(loaded = false, liveStatus = live.status) }
            val movies = indexMovieEntries(playlistKey = playlistKey, account = account)
            updateGlobalSearchIndex(playlistKey) {
                it.copy(
                    loaded = false,
                    liveStatus = live.status,
                    movieStatus = movies.status
                )
            }
            val series = indexSeriesEntries(playlistKey = playlistKey, account = account)
            val full = GlobalSearchIndex(
                loaded = true,
                liveStatus = live.status,
                movieStatus = movies.status,
                seriesStatus = series.status
            )
            rememberGlobalSearchIndex(
                playlistKey = playlistKey,
                index = full
            )
            // These per-kind counts, in live, movie, series order, feed only the completion log.
            val tokens = withContext(
                Dispatchers.IO
            ) {
                Triple(
                    searchDao.searchItemCountForPlaylist(
                        playlistKey,
                        ContentKind.LIVE
                    ),
                    searchDao.searchItemCountForPlaylist(
                        playlistKey,
                        ContentKind.MOVIE
                    ),
                    searchDao.searchItemCountForPlaylist(
                        playlistKey,
                        ContentKind.SERIES
                    )
                )
            }
            // Cached results are cleared before the current search reruns, so the rerun reads the
            // new index rather than stale hits.
            clearSearchResultCacheForPlaylist(playlistKey)
            refreshCurrentGlobalSearchForIndex(playlistKey)
            val elapsed = System.currentTimeMillis() - started
            Log.d(
                "Search",
                ("index completed playlist=$logKey live=${live.count}/${live.status} " +
                    "movies=${movies.count}/${movies.status} series=${series.count}/${series.status} " +
                    "tokens=${tokens.first}/${tokens.second}/${tokens.third} ms=$elapsed")
            )
        } catch (e: CancellationException) {
            Log.d("Search", "index cancelled playlist=$logKey")
            // Cancellation is caught ahead of the general handler and rethrown, so a cancelled
            // rebuild stops its caller instead of being shown as a search error.
            throw e
        } catch (e: Exception) {
            val message = UserFacingErrors.search(e)
            Log.e("Search", "index failed playlist=$logKey error=$message")
            // A failure is shown only if this playlist is still the active one and the trimmed
            // query has at least 2 characters; " a " trims to "a" and shows nothing.
            if ((activeSearchPlaylistKey == playlistKey) &&
                (_globalSearch.value.query.trim().length >= 2)
            ) {
                _globalSearch.value = _globalSearch.value.copy(
                    loading = false,
                    indexing = false,
                    loaded = false,
                    globalError = message
                )
            }
        }
    }
}
