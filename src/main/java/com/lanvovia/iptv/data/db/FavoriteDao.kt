/*
 * Manages favorites per playlist and type: list emits a Flow, newest first, that re-emits when the
 * favorites table changes, while add, remove and isFav act on one stream_id.
 */
package com.lanvovia.iptv.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FavoriteDao {
    @Query("SELECT * FROM favorites WHERE playlist_key = :playlistKey AND type = :type ORDER BY added_at DESC")
    fun list(playlistKey: String, type: String): Flow<List<FavoriteEntity>>

    /**
     * EXISTS yields true or false directly, so no row is loaded.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM favorites WHERE playlist_key = :playlistKey AND type = :type AND stream_id = :id)")
    suspend fun isFav(playlistKey: String, type: String, id: Int): Boolean

    /**
     * REPLACE on the three-column key overwrites name, icon and added_at of an existing favorite.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun add(f: FavoriteEntity)

    @Query("DELETE FROM favorites WHERE playlist_key = :playlistKey AND type = :type AND stream_id = :id")
    suspend fun remove(playlistKey: String, type: String, id: Int)

    @Query("DELETE FROM favorites WHERE playlist_key = :playlistKey")
    suspend fun clearPlaylist(playlistKey: String)
}
