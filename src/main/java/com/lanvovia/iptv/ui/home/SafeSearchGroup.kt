/*
 * Runs one Room search for a single content type and turns any non-cancellation failure into an
 * empty bucket with no more pages, after logging it.
 */
package com.lanvovia.iptv.ui.home

import android.util.Log
import com.lanvovia.iptv.data.repo.UserFacingErrors
import java.util.concurrent.CancellationException

internal suspend fun safeSearchGroup(
    model: HomeViewModel,
    playlistKey: String,
    normalizedQuery: String,
    limit: Int,
    type: String,
): SearchBucket =
    runCatching { model.searchTypeFromRoom(playlistKey, type, normalizedQuery, limit) }
        .getOrElse { error ->
            // Cancellation must propagate; any other failure yields an empty bucket.
            if (error is CancellationException) throw error
            // The log carries the playlist log key, type, query length and a user-facing error
            // text, but not the query itself.
            Log.w(
                "Search",
                "query group failed playlist=${playlistLogKey(playlistKey)} type=$type queryLen=${normalizedQuery.length} error=${UserFacingErrors.search(error)}",
            )
            SearchBucket(emptyList(), false)
        }
