package com.lanvovia.iptv.ui.home

/**
 * Pairs a key string with its item.
 */
data class SearchEntry(
    val key: String,
    val item: SearchUiItem
)
