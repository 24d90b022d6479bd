package com.lanvovia.iptv.data.db

import androidx.room.Entity

/** Stores one short‑EPG snapshot per live channel. */
@Entity(
    tableName = "epg_cache",
    primaryKeys = ["playlist_key", "stream_id"],
)
/**
 * One snapshot per playlist and stream; refreshed_at is compared against a cutoff when pruning.
 */
data class EpgCacheEntity(
    val playlist_key: String,
    val stream_id: Int,
    val listings_json: String,
    val refreshed_at: Long,
)
