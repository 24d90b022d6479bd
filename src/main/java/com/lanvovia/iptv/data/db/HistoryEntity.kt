/*
 * Defines the Room row for watch history, one per playlist, content type and stream. Progress
 * fields default to zero and unwatched, and last_watched is stamped when the object is built, not
 * when it is saved.
 */
package com.lanvovia.iptv.data.db

import androidx.room.Entity

/**
 * Per-type resume / watch history.
 * PK is (playlist_key, type, stream_id); position_ms/duration_ms/container_extension
 * carry resume playback.
 */
@Entity(
    tableName = "history",
    primaryKeys = ["playlist_key", "type", "stream_id"],
)
data class HistoryEntity(
    val playlist_key: String,
    val type: String,
    val stream_id: Int,
    val name: String,
    val icon: String?,
    val position_ms: Long = 0L,
    val duration_ms: Long = 0L,
    val watched: Boolean = false,
    val container_extension: String? = null,
    val series_id: Int? = null,
    val season: Int? = null,
    val episode: Int? = null,
    val last_watched: Long = System.currentTimeMillis(),
)
