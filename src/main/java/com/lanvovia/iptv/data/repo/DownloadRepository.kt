/*
 * Keeps offline downloads of the signed-in playlist in DownloadDao rows keyed by playlist, with
 * remote URLs stored encrypted, and hands each transfer to WorkManager as unique work named after
 * the download id. Every public flow follows session.account through flatMapLatest, so observers
 * switch rows when the account changes. Each account emission that carries a playlist key first
 * migrates the legacy folder and then re-enqueues that playlist's pending rows. Pause, resume and
 * cancel change the row and then cancel or enqueue the matching work. The playback lookups accept
 * a file only when its row is completed and the file is non-empty.
 */
package com.lanvovia.iptv.data.repo

import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.lanvovia.iptv.data.db.DownloadDao
import com.lanvovia.iptv.data.db.DownloadEntity
import com.lanvovia.iptv.data.security.CredentialCrypto
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.io.copyTo
import kotlin.io.deleteRecursively
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf

/**
 * Owns offline downloads of the active playlist. Stream URLs are stored encrypted;
 * the transfer itself is run by DownloadWorker as unique work per download.
 */
@Singleton
class DownloadRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val dao: DownloadDao,
    private val repo: IptvRepository,
    private val session: SessionRepository,
    private val crypto: CredentialCrypto,
    private val workManager: WorkManager
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the other jobs in this singleton's
     * scope, and Dispatchers.IO carries the database and file work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * flatMapLatest drops the previous playlist's DAO subscription when the account changes; a
     * missing account or playlist key yields an empty list.
     */
    val downloads: Flow<List<DownloadEntity>> = session.account.flatMapLatest {
        val key = it?.playlistKey
        if (it == null || key == null) flowOf(emptyList()) else dao.observeAll(key)
    }

    init {
        scope.launch {
            session.account
                .collect { account ->
                    val key = account?.playlistKey ?: return@collect
                    migrateLegacyDownloadStorage(key)
                    // This runs after the migration so that re-enqueued work sees rows whose paths
                    // already point at the new folder.
                    dao.pending(key).forEach { pending -> enqueueWork(pending.download_id) }
                }
        }
    }

    /**
     * This lookup is by id only and is not limited to the active playlist.
     */
    fun observe(id: String): Flow<DownloadEntity?> = dao.observe(id)
    fun observeMovie(streamId: Int): Flow<DownloadEntity?> = sessionScopedDownload("movie", streamId.toString())
    fun observeEpisode(episodeId: String): Flow<DownloadEntity?> = sessionScopedDownload("episode", episodeId)

    /**
     * Matches rows on the active playlist key together with type and source id, and emits null
     * while no key is set.
     */
    private fun sessionScopedDownload(type: String, sourceId: String): Flow<DownloadEntity?> =
        session.account.flatMapLatest { account ->
            val playlistKey = account?.playlistKey
            if (playlistKey == null) flowOf(null) else dao.observeBySource(playlistKey, type, sourceId)
        }

    suspend fun get(id: String): DownloadEntity? = dao.get(id)

    fun downloadMovie(streamId: Int, ext: String?, title: String, image: String?, durationMs: Long? = null) {
        scope.launch {
            val playlistKey = activePlaylistKey() ?: return@launch
            val safeExt = cleanExt(ext)
            val existing = dao.getBySource(playlistKey, "movie", streamId.toString())
            // Reusing an existing row's id updates the same record on a repeat request; otherwise
            // the id is built from the playlist storage key, e.g. storage key "abc" and stream 42
            // give "abc_movie_42".
            val id = existing?.download_id ?: movieDownloadId(playlistKey, streamId)
            val url = repo.movieUrl(streamId, safeExt)
            enqueue(playlistKey, id, "movie", streamId.toString(), null, title, image, url, safeExt, durationMs)
        }
    }

    fun downloadEpisode(
        episodeId: String,
        ext: String?,
        title: String,
        image: String?,
        seriesId: Int? = null,
        durationMs: Long? = null
    ) {
        // A blank episode id returns before anything is launched, so no row or work is created.
        if (episodeId.isBlank()) return
        scope.launch {
            val playlistKey = activePlaylistKey() ?: return@launch
            val safeExt = cleanExt(ext)
            val existing = dao.getBySource(playlistKey, "episode", episodeId)
            val id = existing?.download_id ?: episodeDownloadId(playlistKey, episodeId)
            val url = repo.seriesEpisodeUrl(episodeId, safeExt)
            enqueue(playlistKey, id, "episode", episodeId, seriesId, title, image, url, safeExt, durationMs)
        }
    }

    /** Returns a file:// URL when the file is verified playable; null when playback must use network. */
    suspend fun localMovieUriIfReady(streamId: Int): String? {
        val playlistKey = activePlaylistKey() ?: return null
        val entity = dao.getBySource(playlistKey, "movie", streamId.toString()) ?: return null
        return localUriIfReady(entity.download_id)
    }

    /**
     * Same as the movie lookup, matched on the episode id for the active playlist.
     */
    suspend fun localEpisodeUriIfReady(episodeId: String): String? {
        val playlistKey = activePlaylistKey() ?: return null
        val entity = dao.getBySource(playlistKey, "episode", episodeId) ?: return null
        return localUriIfReady(entity.download_id)
    }

    /** Returns a file:// URL when the file is verified playable; null when playback must use network. */
    suspend fun localUriIfReady(id: String): String? {
        val entity = dao.get(id) ?: return null
        if (entity.status != "completed") return null
        val file = File(entity.local_path)
        // A completed row whose file was removed or left empty counts as not ready, so playback
        // falls back to network.
        if (!file.exists() || file.length() <= 0L) return null
        return Uri.fromFile(file).toString()
    }

    /** Strict version of localUriIfReady: throws instead of returning null. */
    suspend fun requireLocalUri(id: String): String {
        // A missing row and an invalid file both produce the same message.
        val entity = dao.get(id) ?: throw XtreamException("File not found, download again")
        val file = File(entity.local_path)
        if (entity.status != "completed" || !file.exists() || file.length() <= 0L) {
            throw XtreamException("File not found, download again")
        }
        return Uri.fromFile(file).toString()
    }

    fun pause(id: String) {
        scope.launch {
            val entity = dao.get(id) ?: return@launch
            // Completed and already paused downloads are left alone.
            if (entity.status == "completed" || entity.status == "paused") return@launch
            dao.setStatus(id, "paused")
            workManager.cancelUniqueWork(workName(id))
            // The notification is built from a copy because the fetched entity still holds the old
            // status.
            DownloadWorker.showStatusNotification(context, entity.copy(status = "paused"))
        }
    }

    fun resume(id: String) {
        scope.launch {
            val entity = dao.get(id) ?: return@launch
            // Completed and currently downloading rows are ignored; any other status is set back
            // to queued and resubmitted.
            if (entity.status == "completed" || entity.status == "downloading") return@launch
            dao.setStatus(id, "queued", null)
            enqueueWork(id)
        }
    }

    fun cancel(id: String) {
        scope.launch {
            // Work is cancelled before the files and the row are removed.
            workManager.cancelUniqueWork(workName(id))
            DownloadWorker.clearStatusNotification(context, id)
            dao.get(id)?.let {
                deleteQuietly(it.temp_path)
                deleteQuietly(it.local_path)
            }
            dao.delete(id)
        }
    }

    fun clearAll() {
        scope.launch {
            val playlistKey = activePlaylistKey() ?: return@launch
            // first() takes one snapshot of the active playlist's rows; rows added after it are
            // not touched.
            dao.observeAll(playlistKey).first().forEach {
                workManager.cancelUniqueWork(workName(it.download_id))
                DownloadWorker.clearStatusNotification(context, it.download_id)
                deleteQuietly(it.temp_path)
                deleteQuietly(it.local_path)
                dao.delete(it.download_id)
            }
        }
    }

    /** Removes every download of the given playlist, including its files and folders. */
    fun deletePlaylistDownloads(playlistKey: String) {
        scope.launch {
            dao.observeAll(playlistKey).first().forEach {
                workManager.cancelUniqueWork(workName(it.download_id))
                DownloadWorker.clearStatusNotification(context, it.download_id)
                deleteQuietly(it.temp_path)
                deleteQuietly(it.local_path)
            }
            // All rows go in one clearPlaylist call after the per-row cancels and file deletions.
            dao.clearPlaylist(playlistKey)
            // downloadDir calls mkdirs, so the folder may be created here just before it is
            // deleted; failures in either deletion are swallowed.
            runCatching { downloadDir(playlistKey).deleteRecursively() }
            runCatching { legacyDownloadDir(playlistKey).deleteRecursively() }
        }
    }

    private suspend fun enqueue(
        playlistKey: String,
        id: String,
        type: String,
        sourceId: String,
        parentId: Int?,
        title: String,
        image: String?,
        url: String,
        ext: String,
        durationMs: Long?
    ) {
        val existing = dao.get(id)
        // Only a completed row whose file still exists is skipped; a completed row with a missing
        // file is downloaded again.
        if (existing?.status == "completed" && File(existing.local_path).exists()) return
        // Characters outside letters, digits, dot, underscore, space and hyphen become
        // underscores, e.g. title "Movie: Part 2", source "42", ext "mp4" give "Movie_ Part
        // 2_42.mp4".
        val fileName = "${safeFileName(title)}_${safeFileName(sourceId)}.${safeFileName(ext)}"
        val local = File(downloadDir(playlistKey), fileName)
        val temp = File(downloadDir(playlistKey), "$fileName.part")
        val now = System.currentTimeMillis()
        val unsupported = isUnsupportedOfflineFormat(url, ext)
        // An existing row is reused as the base so fields not set in the copy below, such as
        // created_at, type, source_id and parent_id, keep their values.
        val base = existing ?: DownloadEntity(
            download_id = id,
            playlist_key = playlistKey,
            type = type,
            source_id = sourceId,
            parent_id = parentId,
            title = title,
            image = image,
            remote_url = crypto.encrypt(url),
            local_path = local.absolutePath,
            temp_path = temp.absolutePath,
            container_extension = ext,
            duration_ms = durationMs,
            created_at = now,
            updated_at = now
        )
        // The byte count is reset to 0, and a missing duration falls back to the stored one. An
        // HLS stream is written as failed with an error and no downloaded_at, so no work is
        // enqueued for it.
        dao.upsert(base.copy(
            playlist_key = playlistKey,
            title = title,
            image = image,
            remote_url = crypto.encrypt(url),
            local_path = local.absolutePath,
            temp_path = temp.absolutePath,
            container_extension = ext,
            duration_ms = durationMs ?: existing?.duration_ms,
            downloaded_bytes = 0,
            downloaded_at = if (unsupported) null else existing?.downloaded_at,
            status = if (unsupported) "failed" else "queued",
            error = if (unsupported) "Offline download is not supported for this stream format." else null,
            updated_at = now
        ))
        if (!unsupported) enqueueWork(id)
    }

    private fun enqueueWork(id: String) {
        val request = OneTimeWorkRequestBuilder<DownloadWorker>()
            .setInputData(workDataOf("download_id" to id))
            .build()
        // REPLACE cancels any running or queued work with the same name before enqueueing the new
        // request.
        workManager.enqueueUniqueWork(workName(id), ExistingWorkPolicy.REPLACE, request)
    }

    private suspend fun activePlaylistKey(): String? = session.account.first()?.playlistKey
    /**
     * When getExternalFilesDir returns null, internal filesDir is used instead; every call also
     * creates the folder.
     */
    private fun downloadDir(playlistKey: String): File =
        File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: context.filesDir, "downloads/${playlistStorageKey(playlistKey)}").apply { mkdirs() }
    /**
     * This folder is not created here, so the exists check in the migration stays meaningful.
     */
    private fun legacyDownloadDir(playlistKey: String): File =
        File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: context.filesDir, "downloads/${legacyPlaylistStorageKey(playlistKey)}")

    private suspend fun migrateLegacyDownloadStorage(playlistKey: String) {
        val legacy = legacyDownloadDir(playlistKey)
        if (!legacy.exists()) return
        val target = downloadDir(playlistKey)
        // When both storage keys map to the same folder there is nothing to move.
        if (legacy.absolutePath == target.absolutePath) return
        legacy.listFiles().orEmpty().forEach { oldFile ->
            val newFile = File(target, oldFile.name)
            // An existing file in the target is never overwritten by a rename.
            if (!newFile.exists()) {
                runCatching { oldFile.renameTo(newFile) }
            }
            // Fall back to copying when the rename did not move the file
            if (oldFile.exists() && !newFile.exists()) {
                runCatching { oldFile.copyTo(newFile, overwrite = true) }
            }
        }
        // Stored paths are rewritten by replacing the legacy folder prefix with the new one, and
        // only rows that changed are written back.
        dao.listAll(playlistKey).forEach { entity ->
            val local = entity.local_path.replace(legacy.absolutePath, target.absolutePath)
            val temp = entity.temp_path.replace(legacy.absolutePath, target.absolutePath)
            val patched = entity.copy(local_path = local, temp_path = temp)
            if (patched != entity) dao.upsert(patched)
        }
        // The legacy folder is removed once every file has been moved or copied, or has failed to.
        runCatching { legacy.deleteRecursively() }
    }

    /**
     * Delete errors are ignored, and so is a false result from a path that does not exist.
     */
    private fun deleteQuietly(path: String) { runCatching { File(path).delete() } }
    private fun safeFileName(raw: String): String = raw.replace(Regex("[^A-Za-z0-9._ -]"), "_").trim().ifBlank { "download" }.take(80)
    private fun cleanExt(ext: String?): String = ext?.removePrefix(".")?.lowercase()?.takeIf { it.isNotBlank() } ?: "mp4"
    /**
     * A stream counts as HLS when either the extension is m3u8 or the URL contains ".m3u8" in any
     * letter case.
     */
    private fun isUnsupportedOfflineFormat(url: String, ext: String): Boolean {
        val cleanExt = ext.removePrefix(".").lowercase()
        return cleanExt == "m3u8" || url.lowercase().contains(".m3u8")
    }
    /**
     * The same name is used for enqueueing and cancelling, which keeps at most one piece of work
     * per download.
     */
    private fun workName(id: String) = "download_$id"

    /**
     * These id builders are public so code outside the repository can compute the same ids.
     */
    companion object {
        fun movieDownloadId(playlistKey: String, streamId: Int) = "${playlistStorageKey(playlistKey)}_movie_$streamId"
        fun episodeDownloadId(playlistKey: String, episodeId: String) = "${playlistStorageKey(playlistKey)}_episode_$episodeId"
    }
}
