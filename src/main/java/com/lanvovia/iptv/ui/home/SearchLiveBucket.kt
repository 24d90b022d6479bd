/*
 * Searches the "live" group of a playlist by delegating to safeSearchGroup.
 */
package com.lanvovia.iptv.ui.home

import kotlinx.coroutines.CoroutineScope

internal suspend fun HomeViewModel.searchLiveBucket(
    scope: CoroutineScope,
    playlistKey: String,
    normalizedQuery: String,
    limit: Int
): SearchBucket = safeSearchGroup(this, playlistKey, normalizedQuery, limit, "live")
