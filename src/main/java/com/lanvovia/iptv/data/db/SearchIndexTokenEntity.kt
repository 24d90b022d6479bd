package com.lanvovia.iptv.data.db

/**
 * One search index token: maps (playlist_key, type, token) to an item id.
 */
data class SearchIndexTokenEntity(
    val playlist_key: String,
    val type: String,
    val token: String,
    val item_id: Int
)
