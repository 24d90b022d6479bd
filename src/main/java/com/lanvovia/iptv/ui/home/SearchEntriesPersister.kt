/*
 * Writes one playlist's search entries of a given type into the search index in batches of 750.
 * Each batch stores entry rows and token rows together through putIndexed. All rows share one
 * update timestamp. An empty list writes nothing and logs nothing.
 */
package com.lanvovia.iptv.ui.home

import android.util.Log
import kotlinx.coroutines.yield

internal class SearchEntriesPersister(
    private val entries: List<SearchEntry>,
    private val model: HomeViewModel,
    private val playlistKey: String,
    private val type: String,
) {
    suspend operator fun invoke() {
        val updatedAtMs = System.currentTimeMillis()
        var written = 0
        entries.chunked(750).forEach { batch ->
            yield()
            model.searchIndexDao.putIndexed(
                batch.toEntities(playlistKey, type, updatedAtMs),
                batch.toTokenEntities(playlistKey, type),
            )
            written += batch.size
            // Before the last batch, written is a multiple of 750, so this logs at 30000, 60000
            // and so on.
            if (written % 10000 == 0 || written == entries.size) {
                Log.d(
                    "Search",
                    "index batch progress playlist=${playlistLogKey(playlistKey)} type=$type written=$written/${entries.size}",
                )
            }
        }
    }
}
