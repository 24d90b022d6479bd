/*
 * Builds the fixture the movie detail tests share: a provider stub on a free port serving
 * stubs/data, the Room database, a SessionRepository whose CredentialCrypto reads a key file
 * written just before it, the IptvRepository, and a DownloadRepository on a test WorkManager. The
 * init block saves demo/demo before the download repository is created, and close clears the
 * session and then stops the stub. ComposeHostRegistered, waitForText and TV_SCREEN are the
 * helpers the compose tests use next to it.
 */
package com.lanvovia.iptv.ui.movie

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.lanvovia.iptv.data.repo.DownloadRepository
import com.lanvovia.iptv.data.repo.IptvRepository
import com.lanvovia.iptv.data.repo.SessionRepository
import com.lanvovia.iptv.data.security.CredentialCrypto
import com.lanvovia.iptv.di.AppModule
import java.io.File
import java.nio.file.Path
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stubs.IptvProviderStub

/**
 * The app's real data classes over Room and the provider stand-in, with demo/demo as the active
 * playlist. The session DataStore is one per process and the repositories' collectors outlive a
 * test, so every test keeps the same credential key and clears the session at the end.
 */
class DetailTestEnv : AutoCloseable {
    val ctx = ApplicationProvider.getApplicationContext<Application>()
    val provider = IptvProviderStub.start(0, Path.of("stubs/data"))
    val db = AppModule.provideDb(ctx)
    /**
     * The key file is written inside also, before CredentialCrypto is constructed, so each test
     * starts with the same key file in place.
     */
    private val crypto = CredentialCrypto(ctx.also { File(it.filesDir, "credential.key").writeBytes(ByteArray(32) { 7 }) })
    val session = SessionRepository(ctx, crypto)
    val repo = IptvRepository(session, db)
    val downloads: DownloadRepository

    init {
        runBlocking { session.save("http://127.0.0.1:${provider.port()}", "demo", "demo") }
        // The test WorkManager has to be initialised before WorkManager.getInstance below, so the
        // download repository receives the test instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        downloads = DownloadRepository(ctx, db.downloadDao(), repo, session, crypto, WorkManager.getInstance(ctx))
    }

    /**
     * Read afresh from the session on each access; it throws if no account is saved.
     */
    val playlistKey: String get() = runBlocking { session.account.first()!!.playlistKey }

    /** Route arguments as the nav sites encode them. */
    fun route(id: Int, name: String) = SavedStateHandle(mapOf("id" to id.toString(), "name" to name.replace(' ', '+')))

    override fun close() {
        // The session is cleared first, then the stub is stopped.
        runBlocking { session.clear() }
        provider.close()
    }
}

/** The compose rule's host activity comes from ui-test-manifest, which the app manifest lacks. */
class ComposeHostRegistered : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Adds ComponentActivity to the package manager so the compose rule can launch it as its
        // host.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}

/** Waits for [text]; the first catalogue request of a run can take seconds on a loaded machine. */
fun ComposeContentTestRule.waitForText(text: String) =
    waitUntil(30_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** A 1080p television at xhdpi: the screens are laid out for TV. */
const val TV_SCREEN = "w960dp-h540dp-land-television"
