package com.lanvovia.iptv.ui.home

import android.util.Log
import androidx.lifecycle.ViewModel
import com.lanvovia.iptv.data.model.Category
import com.lanvovia.iptv.data.repo.UserFacingErrors
import kotlinx.coroutines.yield

class HomeViewModel : ViewModel() {

    // Builds the search index category by category: fetches each category's rows, persists them,
    // logs progress every 25 categories and reports a complete, partial or unavailable status.
    private suspend fun <T> indexSearchCategories(
        serverId: String,
        type: String,
        categories: List<Category>,
        idOf: (T) -> Int?,
        fetch: suspend (categoryId: String?) -> List<T>,
        entries: suspend (List<T>) -> List<SearchEntry>,
    ): SearchIndexBuildResult {
        val playlistKey = playlistLogKey(serverId)
        // Checked before the loop because an empty list would otherwise fall through to "complete"
        // with zero rows.
        if (categories.isEmpty()) {
            Log.d("Search", "index skipped playlist=$playlistKey type=$type reason=no_categories safe_partial=true")
            return SearchIndexBuildResult(count = 0, status = "unavailable")
        }
        // One set, shared by every persistSearchItems call in this build and never reset per
        // category.
        val seen = HashSet<String>()
        var total = 0
        var failedCategories = 0
        categories.forEachIndexed { index, category ->
            // Yield between categories so the build stays cooperative and cancellable.
            yield()
            val result = runCatching { fetch(category.category_id) }
            // Do not stop the build because one category fails.
            // Store every successfully fetched category and report a partial index instead.
            val streams = result.getOrElse { error ->
                failedCategories += 1
                Log.d(
                    "Search",
                    "index category failed playlist=$playlistKey type=$type category=${category.category_id} error=${UserFacingErrors.search(error)}"
                )
                emptyList()
            }
            // Failed categories arrive here as empty lists and are not persisted.
            if (streams.isNotEmpty()) total += persistSearchItems(serverId, type, streams, seen, idOf, entries)
            val completed = index + 1
            // With 60 categories, progress is logged at 25, 50 and 60.
            if (completed % 25 == 0 || completed == categories.size) {
                Log.d("Search", "index category progress playlist=$playlistKey type=$type categories=$completed/${categories.size} rows=$total")
            }
        }
        if (total == 0) Log.d("Search", "index empty playlist=$playlistKey type=$type reason=empty_category_rows")
        val status = when {
            // Unavailable only when every category failed and nothing was stored. With 40
            // categories, 40 failures give "unavailable", while 39 failures give "partial" even if
            // no rows were stored.
            failedCategories > 0 && failedCategories >= categories.size && total == 0 -> "unavailable"
            failedCategories > 0 -> "partial"
            else -> "complete"
        }
        Log.d("Search", "index batch playlist=$playlistKey type=$type count=$total status=$status")
        return SearchIndexBuildResult(count = total, status = status)
    }

}
