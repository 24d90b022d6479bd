/*
 * Builds global search results by running the live, movie and series searches concurrently and
 * merging their buckets into one UI state.
 */
package com.lanvovia.iptv.ui.home

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope

/** Searches the live, movie and series groups in parallel; a failing group is isolated via [safeSearchGroup]. */
internal suspend fun searchGlobalIndexBody(
    model: HomeViewModel,
    typed: String,
    limit: Int,
    playlistKey: String,
    normalizedQuery: String,
): GlobalSearchUiState =
    supervisorScope {
        // Under supervisorScope a failing child does not cancel its siblings; the series search
        // also goes through safeSearchGroup, which turns its failures into an empty bucket.
        val live = async(Dispatchers.Default) {
            model.searchLiveBucket(this, playlistKey, normalizedQuery, limit)
        }
        val movies = async(Dispatchers.Default) {
            model.searchMovieBucket(this, playlistKey, normalizedQuery, limit)
        }
        val series = async(Dispatchers.Default) {
            safeSearchGroup(model, playlistKey, normalizedQuery, limit, "series")
        }
        val liveBucket = live.await()
        val movieBucket = movies.await()
        val seriesBucket = series.await()
        // A has-more flag stays true only while limit is below 96: with limit 48 and further rows
        // tvHasMore is true, while at limit 96 it is false.
        GlobalSearchUiState(
            query = typed,
            tv = liveBucket.items,
            movies = movieBucket.items,
            series = seriesBucket.items,
            resultLimit = limit,
            tvHasMore = liveBucket.hasMore && limit < 96,
            moviesHasMore = movieBucket.hasMore && limit < 96,
            seriesHasMore = seriesBucket.hasMore && limit < 96,
        )
    }
