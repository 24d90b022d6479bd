/*
 * Room access to saved playlists: list emits the whole table again after every change, and get
 * returns null for an unknown id.
 */
package com.lanvovia.iptv.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface AccountDao {
    @Query("SELECT * FROM saved_accounts")
    fun list(): Flow<List<AccountEntity>>

    @Query("SELECT * FROM saved_accounts WHERE id = :id")
    suspend fun get(id: Long): AccountEntity?

    /** id 0 inserts a new row; an existing id replaces that row. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(a: AccountEntity)

    /**
     * Deleting an id that does not exist changes nothing.
     */
    @Query("DELETE FROM saved_accounts WHERE id = :id")
    suspend fun remove(id: Long)
}
