/*
 * Holds one favorite, unique per playlist, type and stream, with added_at ordering the favorites
 * list.
 */
package com.lanvovia.iptv.data.db

import androidx.room.Entity

@Entity(
    tableName = "favorites",
    primaryKeys = ["playlist_key", "type", "stream_id"],
)
data class FavoriteEntity(val playlist_key: String, val type: String, val stream_id: Int, val name: String, val icon: String?, val added_at: Long = System.currentTimeMillis())
