/*
 * Application that hands WorkManager a worker factory from the dependency graph and creates the
 * download repository at startup.
 */
package com.lanvovia.iptv

import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import com.lanvovia.iptv.data.repo.DownloadActionReceiver.DownloadActionEntryPoint
import dagger.hilt.EntryPoints
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject

@HiltAndroidApp
class IptvApp : Hilt_IptvApp(), Configuration.Provider {

    @Inject
    lateinit var workerFactory: HiltWorkerFactory

    /**
     * WorkManager reads this on demand; workerFactory is injected in super.onCreate, and a
     * lateinit read before then would throw.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setWorkerFactory(workerFactory).build()

    override fun onCreate() {
        super.onCreate()
        // DownloadRepository's init re-enqueues pending downloads: create it at start.
        EntryPoints.get(this, DownloadActionEntryPoint::class.java).downloadRepository()
    }
}
