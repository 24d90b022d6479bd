/*
 * Room access to download rows, scoped by playlist_key so that each playlist sees only its own
 * downloads. Flow queries emit again on every change to the table, while suspend queries read
 * once. upsert replaces any row that conflicts on a key. The UPDATE queries change only the named
 * columns of the row with the given download_id, and do nothing if that row is gone.
 */
package com.lanvovia.iptv.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface DownloadDao {
    /**
     * Newest first by created_at.
     */
    @Query("SELECT * FROM downloads WHERE playlist_key = :playlistKey ORDER BY created_at DESC")
    fun observeAll(playlistKey: String): Flow<List<DownloadEntity>>

    /**
     * Unordered, unlike observeAll.
     */
    @Query("SELECT * FROM downloads WHERE playlist_key = :playlistKey")
    suspend fun listAll(playlistKey: String): List<DownloadEntity>

    /** Rows whose transfer has not ended: queued, downloading or retrying. */
    @Query("SELECT * FROM downloads WHERE playlist_key = :playlistKey AND status IN (:statuses)")
    suspend fun pending(
        playlistKey: String,
        statuses: List<String> = listOf(DownloadStatus.QUEUED, DownloadStatus.DOWNLOADING, DownloadStatus.RETRYING),
    ): List<DownloadEntity>

    /**
     * Emits null while no row has this id, and again after the row is deleted.
     */
    @Query("SELECT * FROM downloads WHERE download_id = :id")
    fun observe(id: String): Flow<DownloadEntity?>

    @Query("SELECT * FROM downloads WHERE download_id = :id")
    suspend fun get(id: String): DownloadEntity?

    @Query("SELECT * FROM downloads WHERE playlist_key = :playlistKey AND type = :type AND source_id = :sourceId")
    fun observeBySource(playlistKey: String, type: String, sourceId: String): Flow<DownloadEntity?>

    /**
     * If several rows match, Room returns only the first one.
     */
    @Query("SELECT * FROM downloads WHERE playlist_key = :playlistKey AND type = :type AND source_id = :sourceId")
    suspend fun getBySource(playlistKey: String, type: String, sourceId: String): DownloadEntity?

    @Query("SELECT COUNT(*) FROM downloads WHERE playlist_key = :playlistKey AND status = :status")
    suspend fun completedCount(playlistKey: String, status: String = DownloadStatus.COMPLETED): Int

    /**
     * REPLACE deletes the conflicting row and inserts the new one, so no column of the old row
     * survives unless e carries it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(e: DownloadEntity)

    /**
     * updatedAt defaults to the current time when omitted; an omitted error writes null and clears
     * any earlier message.
     */
    @Query("UPDATE downloads SET status = :status, error = :error, updated_at = :updatedAt WHERE download_id = :id")
    suspend fun setStatus(id: String, status: String, error: String? = null, updatedAt: Long = System.currentTimeMillis())

    @Query(
        "UPDATE downloads SET downloaded_bytes = :downloaded, total_bytes = :total, status = :status, " +
            "error = :error, updated_at = :updatedAt WHERE download_id = :id",
    )
    /**
     * Every listed column is written on each call, so passing a null error clears the stored one.
     */
    suspend fun updateProgress(id: String, downloaded: Long, total: Long, status: String, error: String?, updatedAt: Long)

    /** The finished file's size counts as both the file size and the downloaded bytes. */
    @Query(
        "UPDATE downloads SET status = :status, file_size_bytes = :fileSizeBytes, downloaded_bytes = :fileSizeBytes, " +
            "total_bytes = :totalBytes, downloaded_at = :now, updated_at = :now, error = NULL WHERE download_id = :id",
    )
    /**
     * Example: fileSizeBytes 5000 and totalBytes 4800 store 5000 as both file size and downloaded
     * bytes and 4800 as the total, with downloaded_at and updated_at both set to now.
     */
    suspend fun markCompleted(
        id: String,
        fileSizeBytes: Long,
        totalBytes: Long,
        status: String = DownloadStatus.COMPLETED,
        now: Long = System.currentTimeMillis(),
    )

    /**
     * Only the table row is removed; the query touches no file on disk.
     */
    @Query("DELETE FROM downloads WHERE download_id = :id")
    suspend fun delete(id: String)

    /**
     * Deletes every download row of the playlist, whatever its status.
     */
    @Query("DELETE FROM downloads WHERE playlist_key = :playlistKey")
    suspend fun clearPlaylist(playlistKey: String)
}
