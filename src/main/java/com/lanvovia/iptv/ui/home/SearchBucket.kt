package com.lanvovia.iptv.ui.home

/**
 * Data class: buckets are equal when both items and hasMore match.
 */
data class SearchBucket(
    val items: List<SearchUiItem>,
    val hasMore: Boolean
)
