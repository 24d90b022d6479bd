package com.lanvovia.iptv.ui.home

/**
 * Pairs a key string with its item; visible only within this file.
 */
private data class SearchEntry(
    val key: String,
    val item: SearchUiItem
)
