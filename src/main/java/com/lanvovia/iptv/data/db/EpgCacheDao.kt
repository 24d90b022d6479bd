/*
 * Reads and writes cached short-EPG rows in epg_cache, scoped by playlist_key; put replaces the
 * row for the same playlist and stream, and stale rows are pruned by refreshed_at.
 */
package com.lanvovia.iptv.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface EpgCacheDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(item: EpgCacheEntity)

    @Query(
        "SELECT * FROM epg_cache " +
            "WHERE playlist_key = :playlistKey AND stream_id = :streamId"
    )
    suspend fun get(playlistKey: String, streamId: Int): EpgCacheEntity?

    @Query(
        "DELETE FROM epg_cache " +
            "WHERE playlist_key = :playlistKey AND refreshed_at < :before"
    )
    /**
     * The strict less-than keeps rows whose refreshed_at equals before.
     */
    suspend fun deleteOlderThan(playlistKey: String, before: Long)

    @Query("DELETE FROM epg_cache WHERE playlist_key = :playlistKey")
    suspend fun clearPlaylist(playlistKey: String)
}
