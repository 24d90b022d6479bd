/*
 * Lists the status strings stored in DownloadEntity.status, which defaults to QUEUED.
 */
package com.lanvovia.iptv.data.db

object DownloadStatus {
    const val QUEUED = "queued"
    const val DOWNLOADING = "downloading"
    const val COMPLETED = "completed"
    const val PAUSED = "paused"
    const val FAILED = "failed"
    const val RETRYING = "retrying"
}
