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
        // All three groups start before any await, so they run concurrently; awaiting in sequence
        // below only orders result collection.
        val live = async(Dispatchers.Default) {
            safeSearchGroup(model, playlistKey, normalizedQuery, limit, "live")
        }
        val movies = async(Dispatchers.Default) {
            safeSearchGroup(model, playlistKey, normalizedQuery, limit, "movie")
        }
        val series = async(Dispatchers.Default) {
            safeSearchGroup(model, playlistKey, normalizedQuery, limit, "series")
        }
        val liveBucket = live.await()
        val movieBucket = movies.await()
        val seriesBucket = series.await()
        // Load-more stays off once limit reaches 96, even when a bucket reports more results.
        GlobalSearchUiState(
            query = typed,
            liveItems = liveBucket.items,
            movieItems = movieBucket.items,
            seriesItems = seriesBucket.items,
            limit = limit,
            canLoadMoreLive = liveBucket.hasMore && limit < 96,
            canLoadMoreMovies = movieBucket.hasMore && limit < 96,
            canLoadMoreSeries = seriesBucket.hasMore && limit < 96,
        )
    }
