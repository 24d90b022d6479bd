package com.lanvovia.iptv.data.db

import androidx.room.Entity
import androidx.room.Index

/**
 * One indexed title per (playlist, type, item_id). search_key is the normalized
 * name used for matching; category_id keeps the item's category.
 */
@Entity(
    tableName = "search_index",
    primaryKeys = ["playlist_key", "type", "item_id"],
    indices = [Index("playlist_key", "type", "search_key")],
)
/**
 * The (playlist_key, type, search_key) index backs the prefix range search; updated_at is set when
 * the object is built.
 */
data class SearchIndexEntity(
    val playlist_key: String,
    val type: String,
    val item_id: Int,
    val name: String,
    val search_key: String,
    val image: String?,
    val category_id: String?,
    val container_extension: String?,
    val updated_at: Long = System.currentTimeMillis(),
)
