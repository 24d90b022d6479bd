/*
 * Keeps watch history per playlist, type and stream id: upsert inserts with REPLACE on conflict,
 * get and remove address one item, and continueWatching emits up to limit (default 30) rows with a
 * positive position_ms, most recently watched first.
 */
package com.lanvovia.iptv.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface HistoryDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(h: HistoryEntity)

    @Query("SELECT * FROM history WHERE playlist_key = :playlistKey AND type = :type AND stream_id = :id")
    suspend fun get(playlistKey: String, type: String, id: Int): HistoryEntity?

    @Query("SELECT * FROM history WHERE playlist_key = :playlistKey AND position_ms > 0 ORDER BY last_watched DESC LIMIT :limit")
    fun continueWatching(playlistKey: String, limit: Int = 30): Flow<List<HistoryEntity>>

    @Query("DELETE FROM history WHERE playlist_key = :playlistKey AND type = :type AND stream_id = :id")
    suspend fun remove(playlistKey: String, type: String, id: Int)

    /**
     * Clears every history row for the playlist, whatever its type.
     */
    @Query("DELETE FROM history WHERE playlist_key = :playlistKey")
    suspend fun clearPlaylist(playlistKey: String)
}
