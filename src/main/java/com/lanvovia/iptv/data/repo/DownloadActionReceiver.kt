/*
 * Turns download-control broadcasts into repository calls: it reads the id, resolves
 * DownloadRepository from the Hilt singleton graph on each broadcast, then dispatches on the
 * intent action.
 */
package com.lanvovia.iptv.data.repo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import dagger.hilt.EntryPoint
import dagger.hilt.EntryPoints
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * Handles download controls (Pause / Resume / Cancel) sent as broadcasts
 * carrying the download id.
 */
class DownloadActionReceiver : BroadcastReceiver() {

    /**
     * The receiver is not field-injected, so it pulls the singleton DownloadRepository through
     * this entry point.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface DownloadActionEntryPoint {
        fun downloadRepository(): DownloadRepository
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Without an id the broadcast is dropped before any repository lookup.
        val id = intent.getStringExtra("download_id") ?: return
        val repo = EntryPoints.get(
            context.applicationContext,
            DownloadActionEntryPoint::class.java,
        ).downloadRepository()
        // Any other action falls through and does nothing.
        when (intent.action) {
            ACTION_PAUSE -> repo.pause(id)
            ACTION_RESUME -> repo.resume(id)
            ACTION_CANCEL -> repo.cancel(id)
        }
    }

    companion object {
        const val ACTION_PAUSE = "com.lanvovia.iptv.DOWNLOAD_PAUSE"
        const val ACTION_RESUME = "com.lanvovia.iptv.DOWNLOAD_RESUME"
        const val ACTION_CANCEL = "com.lanvovia.iptv.DOWNLOAD_CANCEL"
    }
}
