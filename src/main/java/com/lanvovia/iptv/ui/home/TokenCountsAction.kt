/*
 * Suspending action that stores search-index metadata for one playlist, then reads back token
 * counts. It writes one meta row holding the current time plus each build result's count and
 * status, and returns the live, movie and series token counts in that order.
 */
package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.db.SearchIndexMetaEntity

import kotlinx.coroutines.CoroutineScope

class TokenCountsAction(
    private val viewModel: HomeViewModel,
    private val playlistKey: String,
    private val live: SearchIndexBuildResult,
    private val movies: SearchIndexBuildResult,
    private val series: SearchIndexBuildResult,
) : suspend (CoroutineScope) -> Triple<Int, Int, Int> {
    override suspend fun invoke(scope: CoroutineScope): Triple<Int, Int, Int> {
        val dao = viewModel.searchIndexDao
        // Arguments are positional, so their order must match SearchIndexMetaEntity's constructor:
        // key, timestamp, three counts, three statuses.
        dao.putMeta(
            SearchIndexMetaEntity(
                playlistKey,
                System.currentTimeMillis(),
                live.count,
                movies.count,
                series.count,
                live.status,
                movies.status,
                series.status,
            ),
        )
        // These counts come from the DAO after the meta write, one query per kind string.
        return Triple(
            dao.tokenCount(playlistKey, "live"),
            dao.tokenCount(playlistKey, "movie"),
            dao.tokenCount(playlistKey, "series"),
        )
    }
}
