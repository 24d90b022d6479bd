package com.lanvovia.iptv.data.db

import androidx.room.Entity
import androidx.room.Index

/**
 * One search index token: maps (playlist_key, type, token) to an item id.
 */
@Entity(
    tableName = "search_index_tokens",
    primaryKeys = ["playlist_key", "type", "token", "item_id"],
    indices = [Index("playlist_key", "type", "token"), Index("playlist_key", "type", "item_id")],
)
data class SearchIndexTokenEntity(
    val playlist_key: String,
    val type: String,
    val token: String,
    val item_id: Int
)
