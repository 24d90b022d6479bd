/*
 * Recommendations come in two steps: one function picks the categories to draw candidates from,
 * and the other ranks the candidates that a caller gathers from them.
 */
package com.lanvovia.iptv.ui.series

import com.lanvovia.iptv.data.model.Category
import com.lanvovia.iptv.data.model.SeriesItem

/**
 * Where a series' recommendations come from: its own category, or else every series category whose
 * name holds one of its genres ("Drama, Crime" matches "Drama" and "Crime Stories").
 */
fun recommendationCategoryIds(categoryId: String?, genre: String?, categories: List<Category>): List<String> {
    // A blank categoryId counts as absent and falls through to genre matching.
    if (!categoryId.isNullOrBlank()) return listOf(categoryId)
    // "Drama / Crime & " gives [drama, crime]; a null or blank genre gives no genres, so no
    // category matches.
    val genres = genre.orEmpty().split(',', '/', '&', '|').map { it.trim().lowercase() }.filter { it.isNotEmpty() }
    return categories.filter { c -> genres.any { it in c.category_name.lowercase() } }.map { it.category_id }
}

/** Up to 20 other series, best rated first, then the most recently updated. */
fun buildSeriesRecommendations(seriesId: Int, candidates: List<SeriesItem>): List<SeriesItem> =
    candidates.filter { it.series_id != seriesId }
        .distinctBy { it.series_id }
        .sortedWith(
            compareByDescending<SeriesItem> { it.rating?.toDoubleOrNull() ?: 0.0 }
                .thenByDescending { it.last_modified?.toLongOrNull() ?: 0L },
        )
        .take(20)
