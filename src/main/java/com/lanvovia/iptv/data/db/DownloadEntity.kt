/*
 * Maps one download to a Room row in the downloads table, keyed by download_id, holding its
 * remote, temp and local paths, byte counters and a status string.
 */
package com.lanvovia.iptv.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * New rows default to QUEUED status and total_bytes -1, with both timestamps set at construction.
 */
@Entity(tableName = "downloads")
data class DownloadEntity(
    @PrimaryKey val download_id: String,
    val playlist_key: String,
    val type: String,
    val source_id: String,
    val parent_id: Int? = null,
    val title: String,
    val image: String?,
    val remote_url: String,
    val local_path: String,
    val temp_path: String,
    val container_extension: String? = null,
    val duration_ms: Long? = null,
    val total_bytes: Long = -1,
    val downloaded_bytes: Long = 0,
    val file_size_bytes: Long = 0,
    val downloaded_at: Long? = null,
    val status: String = DownloadStatus.QUEUED,
    val error: String? = null,
    val created_at: Long = System.currentTimeMillis(),
    val updated_at: Long = System.currentTimeMillis(),
)
