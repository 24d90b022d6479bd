/*
 * Downloads end to end. setUp starts the provider stub on a free port, opens Room, installs a test
 * WorkManager whose factory builds DownloadWorker with this test's DAO and crypto, saves a demo
 * session, and puts a DownloadRepository on the app, where DownloadActionReceiver finds it. Each
 * test starts work through the repository and then polls the download's Room row with await until
 * the wanted status appears. Between polls, await idles the main looper so that posted callbacks
 * and notification broadcasts run. tearDown waits for every worker to finish before closing
 * WorkManager's database and the stub.
 */
package com.lanvovia.iptv.data.repo

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.foreground.SystemForegroundService
import androidx.work.testing.WorkManagerTestInitHelper
import com.lanvovia.iptv.data.db.AppDatabase
import com.lanvovia.iptv.data.db.DownloadEntity
import com.lanvovia.iptv.data.db.DownloadStatus
import com.lanvovia.iptv.data.security.CredentialCrypto
import com.lanvovia.iptv.di.AppModule
import com.lanvovia.iptv.ui.download.DownloadsViewModel
import com.lanvovia.iptv.ui.download.StartupDownloadsScreen
import com.lanvovia.iptv.ui.theme.LtTheme
import dagger.hilt.internal.GeneratedComponent
import dagger.hilt.internal.GeneratedComponentManager
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.IptvProviderStub
import stubs.StubHttp

/** Hands DownloadActionReceiver the test's repository through the entry point the Hilt component implements. */
class DownloadTestApp : Application(), GeneratedComponentManager<Any> {
    /**
     * Set in setUp before any notification action can reach the receiver. Reading it before that
     * throws UninitializedPropertyAccessException.
     */
    lateinit var repo: DownloadRepository
    /**
     * A new object is built on each call, and downloadRepository reads repo at call time, so the
     * receiver always gets the repository the current test's setUp stored.
     */
    override fun generatedComponent(): Any = object : DownloadActionReceiver.DownloadActionEntryPoint, GeneratedComponent {
        override fun downloadRepository() = repo
    }
}

/**
 * Downloads through the real repository and worker (built by its own constructor in WorkManager's test
 * configuration) from the provider stand-in; notification actions go through DownloadActionReceiver.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = DownloadTestApp::class)
class DownloadJobTest {
    /**
     * This rule launches no activity. The one UI test builds its own activity and sets its content
     * there.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication() as DownloadTestApp
    /**
     * Completed downloads must equal these bytes exactly. The path is resolved from the test's
     * working directory.
     */
    private val clip = File("stubs/media/clip.mp4").readBytes()
    private lateinit var stub: StubHttp
    private lateinit var db: AppDatabase
    private lateinit var key: String

    @Before
    fun setUp() = runBlocking {
        // Port 0 lets the stub pick a free port, which is then read back through stub.port().
        stub = IptvProviderStub.start(0, Path.of("stubs/data"))
        db = AppModule.provideDb(app)
        val dao = db.downloadDao()
        // Every worker request, whatever its class name, is built as a DownloadWorker sharing this
        // test's DAO and crypto.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setWorkerFactory(object : WorkerFactory() {
            override fun createWorker(c: Context, name: String, p: WorkerParameters) = DownloadWorker(c, p, dao, crypto)
        }).build())
        val session = SessionRepository(app, crypto)
        val server = "http://127.0.0.1:${stub.port()}"
        session.save(server, "demo", "demo")
        // The key is derived the same way the repository derives it, so movieId produces the ids
        // the repository writes.
        key = Account(server, "demo", "demo").playlistKey
        app.repo = DownloadRepository(app, dao, IptvRepository(session, db), session, crypto, WorkManager.getInstance(app))
        // Lets the app post the notifications that the pause/resume and failure tests read back.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** Room stays open: earlier tests' repositories still follow the one session store of the process. */
    @After
    fun tearDown() {
        val work = WorkManager.getInstance(app)
        // WorkManager tags each request with its worker's class name, so this covers every
        // download. takeIf turns false into null, which keeps await polling.
        await("work to finish") { work.getWorkInfosByTag(DownloadWorker::class.java.name).get().all { it.state.isFinished }.takeIf { it } }
        // Closed only after no worker is still running against it.
        WorkManagerTestInitHelper.closeWorkDatabase()
        stub.close()
    }

    private fun movieId(streamId: Int) = DownloadRepository.movieDownloadId(key, streamId)

    /**
     * Returns the probe's first non-null result. After 15 s, check throws IllegalStateException
     * naming what was awaited. Each round idles the main looper so work posted there runs, then
     * sleeps 20 ms to give background threads time.
     */
    private fun <T : Any> await(what: String, probe: () -> T?): T {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            probe()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Yields null both while the row is absent and while it has another status, so await keeps
     * polling until the exact status appears.
     */
    private fun await(id: String, status: String): DownloadEntity =
        await("$id $status") { runBlocking { db.downloadDao().get(id) }?.takeIf { it.status == status } }

    private fun Notification.send(action: String) {
        // Finds the action by its visible title and fires its PendingIntent. first throws
        // NoSuchElementException if no action has that title.
        actions.first { it.title.toString() == action }.actionIntent.send()
        // Idling delivers the broadcast to DownloadActionReceiver before the test moves on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private companion object {
        // The session store (DataStore) is one per process, so one key serves every test, as in the app.
        val crypto by lazy { CredentialCrypto(RuntimeEnvironment.getApplication()) }
    }

    @Test
    fun movieDownloadCompletesWithTheFileInPlace() {
        app.repo.downloadMovie(201, "mp4", "Zebra Run", null)
        val row = await(movieId(201), DownloadStatus.COMPLETED)
        // The finished file has the clip's exact bytes, its recorded size matches, and the partial
        // file has been removed.
        assertArrayEquals(clip, File(row.local_path).readBytes())
        assertEquals(clip.size.toLong(), row.file_size_bytes)
        assertFalse(File(row.temp_path).exists())
    }

    @Test
    fun partialFileResumesByRange() {
        app.repo.downloadMovie(201, "mp4", "Zebra Run", null)
        val done = await(movieId(201), DownloadStatus.COMPLETED)
        // A paused transfer left 1000 bytes; marker bytes show they are kept and only the rest is fetched.
        File(done.local_path).delete()
        File(done.temp_path).writeBytes(ByteArray(1000) { 'x'.code.toByte() })
        // The row is put back into the paused state, as if the transfer had been interrupted
        // there.
        runBlocking { db.downloadDao().setStatus(done.download_id, DownloadStatus.PAUSED) }
        app.repo.resume(done.download_id)
        val row = await(done.download_id, DownloadStatus.COMPLETED)
        // 1000 marker bytes followed by the clip from offset 1000. If the worker had fetched the
        // whole clip again, the file would equal the clip and fail this check.
        assertArrayEquals(ByteArray(1000) { 'x'.code.toByte() } + clip.copyOfRange(1000, clip.size), File(row.local_path).readBytes())
    }

    @Test
    fun hlsItemsFailWithTheHlsMessage() {
        app.repo.downloadMovie(205, "m3u8", "Night Stream", null)
        // Episode 33102 is expected to fail in the same way as the m3u8 movie.
        app.repo.downloadEpisode("33102", "mp4", "Live Feed", null)
        for (id in listOf(movieId(205), DownloadRepository.episodeDownloadId(key, "33102"))) {
            val row = await(id, DownloadStatus.FAILED)
            assertEquals(UserFacingErrors.UNSUPPORTED_DOWNLOAD, row.error)
            // A failed item leaves nothing at its local path.
            assertFalse(File(row.local_path).exists())
        }
    }

    @Test
    fun notificationPauseAndResumeReachTheDownload() {
        // The provider is down: the worker shows its progress notification, then waits to retry.
        val port = stub.port()
        stub.close()
        app.repo.downloadMovie(202, "mkv", "Ocean Deep", null)
        val id = movieId(202)
        await(id, DownloadStatus.RETRYING)
        // nextStartedService hands back recorded service-start intents one by one and returns null
        // when they run out, which ends the sequence. The progress notification is picked out from
        // among the intents' extra values. first throws if none was started.
        val progress = generateSequence { shadowOf(app).nextStartedService }
            .flatMap { i -> i.extras?.let { b -> b.keySet().map { b.get(it) } }.orEmpty() }
            .filterIsInstance<Notification>().first()
        progress.send("Pause")
        await(id, DownloadStatus.PAUSED)
        val work = WorkManager.getInstance(app)
        // Waits until the unique work has finished, that is, until the retry scheduled before the
        // pause was cancelled rather than left pending.
        await("the retry to be cancelled") { work.getWorkInfosForUniqueWork("download_$id").get().all { it.state.isFinished }.takeIf { it } }
        // The paused state is shown by a posted notification that offers a Resume action.
        val paused = await("the paused notification") {
            shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
                .firstOrNull { n -> n.actions.orEmpty().any { it.title.toString() == "Resume" } }
        }

        stub = IptvProviderStub.start(port, Path.of("stubs/data"))
        paused.send("Resume")
        val row = await(id, DownloadStatus.COMPLETED)
        assertArrayEquals(File("stubs/media/clip.mkv").readBytes(), File(row.local_path).readBytes())
    }

    @Test
    fun aFailureNoticeOutlivesTheForegroundServiceThatEndsWithTheWork() {
        // WorkManager's foreground service runs; a retried download's server answers 500 once the worker is in the foreground
        val service = Robolectric.buildService(SystemForegroundService::class.java).create().get()
        // Holds back the HTTP answer until the worker has been moved to the foreground.
        val answer = CountDownLatch(1)
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        // Accepts exactly one connection, waits for the latch, answers 500 with an empty body, and
        // closes the socket.
        thread {
            server.accept().use {
                answer.await()
                it.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            }
        }
        runBlocking {
            // The row is inserted directly as FAILED, with an encrypted remote_url, so the worker
            // must decrypt it to reach the local socket.
            db.downloadDao().upsert(DownloadEntity(download_id = "d9", playlist_key = key, type = "movie", source_id = "201",
                title = "Zebra Run", image = null, remote_url = crypto.encrypt("http://127.0.0.1:${server.localPort}/movie/demo/demo/201.mp4"),
                local_path = File(app.filesDir, "d9.mp4").path, temp_path = File(app.filesDir, "d9.mp4.part").path,
                status = DownloadStatus.FAILED))
        }
        app.repo.resume("d9")
        val start = await("the foreground start") {
            // Picks, among the recorded start intents, the one aimed at SystemForegroundService.
            generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className == SystemForegroundService::class.java.name }
        }
        // Delivering the intent makes the service show its foreground notification before the
        // failure arrives.
        service.onStartCommand(start, 0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        // Releases the 500 only now that the service is in the foreground.
        answer.countDown()
        await("d9", DownloadStatus.FAILED)
        val work = WorkManager.getInstance(app)
        await("the work to end") { work.getWorkInfosForUniqueWork("download_d9").get().all { it.state.isFinished }.takeIf { it } }
        // Further rounds of idling let anything posted after the work ended, such as the service
        // stopping, run before the notifications are checked.
        repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        server.close()
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // The failure notice must still be among the posted notifications after the foreground
        // service has ended.
        assertTrue(shown.any { it.extras.getString(Notification.EXTRA_TITLE) == "Download failed" })
    }

    @Test
    fun startupDownloadsListsCompletedDownloadsAndOpensOne() {
        app.repo.downloadMovie(201, "mp4", "Zebra Run", null)
        app.repo.downloadMovie(205, "m3u8", "Night Stream", null)
        await(movieId(201), DownloadStatus.COMPLETED)
        // One completed and one failed download, so the screen's filtering can be seen.
        await(movieId(205), DownloadStatus.FAILED)
        var opened: Pair<String, String>? = null
        val model = DownloadsViewModel(app.repo)
        // setup moves the activity to resumed before the content is set, so composition can start.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            LtTheme {
                StartupDownloadsScreen(
                    account = null,
                    onOpenDownloads = { id, name -> opened = id to name },
                    onOpenEntry = {},
                    viewModel = model,
                )
            }
        }
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Zebra Run").fetchSemanticsNodes().isNotEmpty() }
        // The failed download is not listed.
        assertEquals(0, compose.onAllNodesWithText("Night Stream").fetchSemanticsNodes().size)
        compose.onNodeWithText("Zebra Run").performClick()
        // A click passes the download's id and title to onOpenDownloads.
        assertEquals(movieId(201) to "Zebra Run", opened)
    }
}
