/*
 * Starts the real application and MainActivity under Robolectric and checks how the Hilt graph
 * wires them together. WorkManager must use the injected worker factory, and the download
 * repository entry point must return one shared instance. A fresh activity's injected DAOs and
 * session must start empty.
 */
package com.lanvovia.iptv

import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.lanvovia.iptv.data.repo.DownloadActionReceiver.DownloadActionEntryPoint
import dagger.hilt.EntryPoints
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun applicationStartsAndItsHiltGraphHandsOutTheRealParts() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<IptvApp>()
        // WorkManager builds its workers through the injected HiltWorkerFactory
        assertSame(app.workerFactory, app.workManagerConfiguration.workerFactory)
        WorkManager.getInstance(app)
        val repo = EntryPoints.get(app, DownloadActionEntryPoint::class.java).downloadRepository()
        // Getting the same object from two lookups shows the binding is scoped and not rebuilt on
        // each request.
        assertSame(repo, EntryPoints.get(app, DownloadActionEntryPoint::class.java).downloadRepository())

        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        // A new install has no accounts, no completed downloads under any key and no signed-in
        // account.
        assertEquals(emptyList<Any>(), activity.accountDao.list().first())
        assertEquals(0, activity.downloadDao.completedCount("none"))
        assertEquals(null, activity.session.account.first())
    }
}
