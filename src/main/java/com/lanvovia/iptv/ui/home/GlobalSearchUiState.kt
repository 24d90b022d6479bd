/*
 * An immutable snapshot of a global search: the query, progress and error flags, and results split
 * into TV, movies and series.
 */
package com.lanvovia.iptv.ui.home

/**
 * Each category has its own has-more flag, while resultLimit is shared and defaults to 30.
 */
data class GlobalSearchUiState(
    val query: String = "",
    val loading: Boolean = false,
    val preparing: Boolean = false,
    val indexing: Boolean = false,
    val error: String? = null,
    val tv: List<SearchUiItem> = emptyList(),
    val movies: List<SearchUiItem> = emptyList(),
    val series: List<SearchUiItem> = emptyList(),
    val resultLimit: Int = 30,
    val tvHasMore: Boolean = false,
    val moviesHasMore: Boolean = false,
    val seriesHasMore: Boolean = false,
    val notice: String? = null
)
