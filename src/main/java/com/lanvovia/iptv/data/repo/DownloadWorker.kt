/*
 * Runs one offline media download as a WorkManager job, streaming an HTTP response into a
 * temporary file and then moving it to its final path. doWork reads the download id from the input
 * data, loads the row through DownloadDao, decrypts the stored URL and rejects HLS playlists both
 * before and after the request. While bytes arrive it polls the row's status on each buffer so a
 * pause stops the loop, and it writes progress to the database and to a foreground notification at
 * most about every half second. The companion's notification helpers can be called without a
 * worker instance and share one notification id per download with the foreground notification.
 */
package com.lanvovia.iptv.data.repo

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.lanvovia.iptv.R
import com.lanvovia.iptv.data.db.DownloadDao
import com.lanvovia.iptv.data.db.DownloadEntity
import com.lanvovia.iptv.data.security.CredentialCrypto
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.math.absoluteValue
import kotlinx.coroutines.ensureActive
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Context and WorkerParameters come from WorkManager through assisted injection, while the DAO and
 * CredentialCrypto come from the Hilt graph.
 */
@HiltWorker
class DownloadWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted params: WorkerParameters,
    private val dao: DownloadDao,
    private val crypto: CredentialCrypto,
) : CoroutineWorker(appContext, params) {
    /**
     * Each worker instance builds its own client, allowing 20 seconds to connect and 40 seconds
     * per read.
     */
    private val client = OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS).readTimeout(40, TimeUnit.SECONDS).build()

    override suspend fun doWork(): Result {
        // A missing id is a permanent failure, but a missing row ends with success so WorkManager
        // does not retry work for a download that no longer exists.
        val id = inputData.getString(KEY_ID) ?: return Result.failure()
        val current = dao.get(id) ?: return Result.success()
        // A re-enqueued job for a paused or finished download does nothing and is not retried.
        if (current.status == "paused" || current.status == "completed") return Result.success()
        val remoteUrl = crypto.decrypt(current.remote_url)
        // Checks only the URL and extension here because there is no response yet, so no network
        // call is made for an obvious playlist.
        if (isPlaylist(remoteUrl, current.container_extension, null)) {
            dao.setStatus(id, "failed", HLS_UNSUPPORTED)
            showStatusNotification(applicationContext, current.copy(status = "failed", error = HLS_UNSUPPORTED))
            return Result.failure()
        }
        return try {
            dao.setStatus(id, "downloading", null)
            // Removes any earlier tagged status notification, such as a retrying one, because the
            // foreground notification now shows progress.
            clearStatusNotification(applicationContext, id)
            // Starts with the byte counts stored in the row, before any network traffic.
            setForeground(createForegroundInfo(current.title, id, current.downloaded_bytes, current.total_bytes))
            val localFile = File(current.local_path)
            val partialFile = File(current.temp_path)
            partialFile.parentFile?.mkdirs()
            localFile.parentFile?.mkdirs()
            // The resume offset comes from the partial file's length on disk, not from
            // downloaded_bytes in the row.
            var downloaded = if (partialFile.exists()) partialFile.length() else 0L

            val request = Request.Builder()
                .url(remoteUrl)
                .get()
                .header("User-Agent", "LibertyTV")
                .apply {
                    // With 1048576 bytes already on disk this sends "bytes=1048576-".
                    if (downloaded > 0L) header("Range", "bytes=$downloaded-")
                }
                .build()
            // The use block closes the response on every path, including each early return below.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    val message = "Stream download failed with HTTP ${response.code}."
                    dao.setStatus(id, "failed", message)
                    showStatusNotification(applicationContext, current.copy(status = "failed", error = message))
                    return Result.failure()
                }
                val contentType = response.header("Content-Type")
                // Checked again with Content-Type, since a URL without .m3u8 can still serve a
                // playlist.
                if (isPlaylist(remoteUrl, current.container_extension, contentType)) {
                    dao.setStatus(id, "failed", HLS_UNSUPPORTED)
                    showStatusNotification(applicationContext, current.copy(status = "failed", error = HLS_UNSUPPORTED))
                    return Result.failure()
                }
                // Only a 206 reply continues the partial file; a 200 to a range request carries
                // the whole body, so the old bytes are dropped and the counter reset to avoid
                // writing the start twice.
                val append = downloaded > 0L && response.code == 206
                if (downloaded > 0L && !append) {
                    partialFile.delete()
                    downloaded = 0L
                }
                val body = response.body ?: run {
                    val message = "The server returned an empty stream."
                    dao.setStatus(id, "failed", message)
                    showStatusNotification(applicationContext, current.copy(status = "failed", error = message))
                    return Result.failure()
                }
                val bodyLength = body.contentLength()
                // For "bytes 1000-4999/5000" the total is 5000; with no header or a "*" total it
                // becomes downloaded plus body length, and an unknown length of -1 keeps the
                // stored total_bytes.
                val total = response.header("Content-Range")?.contentRangeTotal()
                    ?: if (bodyLength > 0L) downloaded + bodyLength else current.total_bytes
                // Starting at zero makes the first buffer trigger a progress update at once.
                var lastProgressUpdate = 0L
                FileOutputStream(partialFile, append).use { output ->
                    val input = body.byteStream()
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        // Throws CancellationException when WorkManager stops the job, which is
                        // handled by the first catch below.
                        kotlin.coroutines.coroutineContext.ensureActive()
                        // The user may pause the download from the UI while it is running.
                        val status = dao.get(id)?.status
                        // Returning success stops WorkManager from retrying, and the partial file
                        // stays on disk for a later Range request.
                        if (status == "paused") return Result.success()
                        val read = input.read(buffer)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                        downloaded += read
                        val now = System.currentTimeMillis()
                        // Limits database writes and notification updates to one per 500 ms or
                        // more.
                        if (now - lastProgressUpdate > 500) {
                            dao.updateProgress(id, downloaded, total, "downloading", null, now)
                            lastProgressUpdate = now
                            setForeground(createForegroundInfo(current.title, id, downloaded, total))
                        }
                    }
                }
                // Catches a successful reply whose body produced no bytes, such as a 200 with an
                // empty body.
                if (partialFile.length() <= 0L) {
                    val message = "No media bytes were downloaded."
                    dao.setStatus(id, "failed", message)
                    showStatusNotification(applicationContext, current.copy(status = "failed", error = message))
                    return Result.failure()
                }
                // renameTo can fail when the target exists or crosses file systems, so the target
                // is removed first and a copy is the fallback.
                if (localFile.exists()) localFile.delete()
                if (!partialFile.renameTo(localFile)) {
                    partialFile.copyTo(localFile, overwrite = true)
                    partialFile.delete()
                }
                val finalSize = localFile.length()
                // When the total was never known, the final file size is stored as the total.
                dao.markCompleted(id, finalSize, if (total > 0L) total else finalSize)
                Result.success()
            }
        } catch (error: CancellationException) {
            // Only retry when the download was not paused or finished in the meantime.
            val status = dao.get(id)?.status
            // A null status means the row is gone, so nothing is left to retry.
            if (status == null || status == "paused") return Result.success()
            if (status == "completed") return Result.success()
            dao.setStatus(id, "retrying", RETRYING_MESSAGE)
            showStatusNotification(applicationContext, current.copy(status = "retrying", error = RETRYING_MESSAGE))
            Result.retry()
        } catch (error: IOException) {
            // Network errors and timeouts are treated as temporary and retried with WorkManager's
            // backoff.
            dao.setStatus(id, "retrying", RETRYING_MESSAGE)
            showStatusNotification(applicationContext, current.copy(status = "retrying", error = RETRYING_MESSAGE))
            Result.retry()
        } catch (error: Exception) {
            // Any other exception is mapped to a user-facing message and ends as a permanent
            // failure.
            val message = UserFacingErrors.fromDownloadError(error.message)
            dao.setStatus(id, "failed", message)
            showStatusNotification(applicationContext, current.copy(status = "failed", error = message))
            Result.failure()
        }
    }

    /**
     * On Android Q and later the foreground info declares the data sync service type.
     */
    private fun createForegroundInfo(title: String, id: String, downloaded: Long, total: Long): ForegroundInfo {
        ensureChannel()
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .downloadNotification(applicationContext, title, id, downloaded, total, "downloading")
            .build()
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(notificationId(id), notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(notificationId(id), notification)
        }
    }

    private fun ensureChannel() {
        ensureChannel(applicationContext)
    }

    /**
     * Reads the total after the slash of a Content-Range value, returning null for a blank or "*"
     * total or a non-numeric one.
     */
    private fun String.contentRangeTotal(): Long? = substringAfter('/', "")
        .takeIf { it.isNotBlank() && it != "*" }
        ?.toLongOrNull()

    companion object {
        // The same string is used as the extra key on the notification action intents.
        const val KEY_ID = "download_id"
        const val HLS_UNSUPPORTED = "Offline download is not supported for this stream format."
        const val RETRYING_MESSAGE = "Waiting for connection. Retrying automatically..."
        private const val CHANNEL_ID = "libertytv_downloads"
        private const val STATUS_TAG = "download_status"

        // On Android 13 and later, without POST_NOTIFICATIONS granted, this returns without
        // posting anything.
        fun showStatusNotification(context: Context, item: DownloadEntity) {
            if (!canPostNotification(context)) return
            ensureChannel(context)
            // HLS failures get no Retry action, since retrying cannot change the stream format.
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .downloadNotification(
                    context = context,
                    title = item.title,
                    id = item.download_id,
                    downloaded = item.downloaded_bytes,
                    total = item.total_bytes,
                    status = item.status,
                    retryable = item.error != HLS_UNSUPPORTED,
                )
                .build()
            // Tagged, because the foreground notification shares the id and WorkManager removes it when
            // the work ends.
            NotificationManagerCompat.from(context).notify(STATUS_TAG, notificationId(item.download_id), notification)
        }

        // Cancels only the tagged status notification, leaving the untagged foreground one with
        // the same id alone.
        fun clearStatusNotification(context: Context, id: String) =
            NotificationManagerCompat.from(context).cancel(STATUS_TAG, notificationId(id))

        private fun NotificationCompat.Builder.downloadNotification(
            context: Context,
            title: String,
            id: String,
            downloaded: Long,
            total: Long,
            status: String,
            retryable: Boolean = true,
        ): NotificationCompat.Builder {
            setSmallIcon(R.mipmap.ic_launcher)
            setContentTitle(
                when (status) {
                    "failed" -> "Download failed"
                    "paused" -> "Download paused"
                    "retrying" -> "Download retrying"
                    else -> "Downloading"
                },
            )
            setContentText(title)
            // Ongoing states cannot be swiped away; failed and paused ones can.
            setOngoing(status == "downloading" || status == "queued" || status == "retrying")
            setOnlyAlertOnce(true)
            setSilent(true)
            // The bar is indeterminate when the total is unknown (zero or less).
            setProgress(100, progressPercent(downloaded, total), total <= 0L)
            // Paused offers Resume, failed offers Retry only when retryable, retrying offers Retry
            // now, and every other status offers Pause.
            when (status) {
                "paused" -> addAction(notificationAction(context, "Resume", "com.lanvovia.iptv.DOWNLOAD_RESUME", id))
                "failed" -> if (retryable) {
                    addAction(notificationAction(context, "Retry", "com.lanvovia.iptv.DOWNLOAD_RESUME", id))
                }
                "retrying" -> addAction(notificationAction(context, "Retry now", "com.lanvovia.iptv.DOWNLOAD_RESUME", id))
                else -> addAction(notificationAction(context, "Pause", "com.lanvovia.iptv.DOWNLOAD_PAUSE", id))
            }
            // Cancel is added for every status.
            addAction(notificationAction(context, "Cancel", "com.lanvovia.iptv.DOWNLOAD_CANCEL", id))
            return this
        }

        private fun notificationAction(context: Context, label: String, action: String, id: String): NotificationCompat.Action {
            val intent = Intent(context, DownloadActionReceiver::class.java)
                .setAction(action)
                .putExtra("download_id", id)
            // The request code comes from action plus id, so each download and action pair gets
            // its own PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras.
            val pending = PendingIntent.getBroadcast(
                context,
                "$action$id".hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            return NotificationCompat.Action.Builder(0, label, pending).build()
        }

        private fun ensureChannel(context: Context) {
            // Notification channels exist only from Android O, so older versions need none.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating the channel happens once; later calls return here.
            if (manager.getNotificationChannel(CHANNEL_ID) != null) return
            val channelName = "Downloads"
            val channel = NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW).apply {
                description = "Offline download progress"
                setShowBadge(false)
            }
            manager.createNotificationChannel(channel)
        }

        private fun canPostNotification(context: Context): Boolean {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        }

        // Int.MIN_VALUE.absoluteValue stays negative and a hash of 0 gives 0, so coerceAtLeast(1)
        // maps both to 1.
        private fun notificationId(id: String): Int = (id.hashCode().absoluteValue).coerceAtLeast(1)

        private fun progressPercent(downloaded: Long, total: Long): Int {
            // 250 of 1000 bytes gives 25; clamping keeps 1200 of 1000 at 100.
            return if (total > 0L) ((downloaded.toDouble() / total.toDouble()) * 100).toInt().coerceIn(0, 100) else 0
        }
    }

    private fun isPlaylist(url: String, ext: String?, contentType: String?): Boolean {
        // A null extension counts as "mp4", and ".M3U8" becomes "m3u8".
        val lowerExt = (ext ?: "mp4").removePrefix(".").lowercase()
        val lowerUrl = url.lowercase()
        // A Content-Type such as "application/vnd.apple.mpegurl" matches through the "mpegurl"
        // check.
        return lowerExt == "m3u8" || lowerUrl.contains(".m3u8") || contentType.orEmpty().lowercase().run {
            contains("mpegurl") || contains("x-mpegurl")
        }
    }
}
