/*
 * Launches MainActivity from each saved state and checks where it lands by waiting for a text that
 * only the target screen shows. JUnit makes one instance per test, so each test gets fresh stub
 * servers and a fresh saas.baseUrl from the field initialisers, and SessionRule supplies the key
 * and clears the session. The network state comes from Robolectric's connectivity shadow.
 * Playlists are written to the account DAO and the session repository before launch.
 */
package com.lanvovia.iptv

import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lanvovia.iptv.data.db.AccountEntity
import com.lanvovia.iptv.data.db.DownloadEntity
import com.lanvovia.iptv.data.db.DownloadStatus
import com.lanvovia.iptv.data.repo.SessionRepository
import com.lanvovia.iptv.data.repo.UserFacingErrors
import com.lanvovia.iptv.data.repo.playlistKeyFor
import com.lanvovia.iptv.data.security.CredentialCrypto
import com.lanvovia.iptv.di.AppModule
import dagger.hilt.EntryPoints
import java.nio.file.Path
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.IptvProviderStub
import stubs.SaasAccountStub

/**
 * MainActivity's startup routing from each saved state, and the way from SaaS login to Home. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class StartupRoutingTest {
    /**
     * Field initialisers run before any rule or test, so the servers and the property are ready
     * before any launch.
     */
    private val provider = IptvProviderStub.start(0, Path.of("stubs/data"))
    private val server = "http://127.0.0.1:${provider.port()}"
    private val saas = SaasAccountStub.start(0, Path.of("stubs/data"), server)
        .also { System.setProperty("saas.baseUrl", "http://127.0.0.1:${it.port()}") }

    @get:Rule val session = SessionRule()
    private val app get() = ApplicationProvider.getApplicationContext<IptvApp>()
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun tearDown() {
        scenario?.close()
        saas.close()
        provider.close()
        System.clearProperty("saas.baseUrl")
    }

    /**
     * The offline case gives the active network empty capabilities; online adds INTERNET and
     * VALIDATED.
     */
    private fun network(validated: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (validated) listOf(NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED).forEach { shadowOf(caps).addCapability(it) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /**
     * The account row is always stored; only the active case also saves its line in the session.
     */
    private fun savePlaylist(active: Boolean) = runBlocking {
        EntryPoints.get(app, SessionRepository.AccountDaoEntryPoint::class.java).accountDao()
            .upsert(AccountEntity(label = "Kitchen TV", server = server, username = "demo", password = "demo", last_used = 0, expires_at = null, last_updated = 0))
        if (active) SessionRepository(app, CredentialCrypto(app)).save(server, "demo", "demo")
    }

    private fun launchAndSee(text: String) {
        // Kept in a field so tearDown closes it even when waitForText fails.
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario!!.waitForText(text)
    }

    @Test
    fun noPlaylistsOpensSaasLogin() {
        network(validated = true)
        // The login button's text marks the SaaS login screen.
        launchAndSee(app.getString(R.string.saas_login_button))
    }

    @Test
    fun savedPlaylistsWithoutAnActiveOneOpenThePlaylistManager() {
        network(validated = true)
        savePlaylist(active = false)
        // The saved label appearing marks the playlist manager.
        launchAndSee("Kitchen TV")
    }

    @Test
    fun anActivePlaylistOnlineOpensHome() {
        network(validated = true)
        savePlaylist(active = true)
        // "Profile" is taken as the marker for Home.
        launchAndSee("Profile")
    }

    @Test
    fun anActivePlaylistOfflineOpensItsDownloadsOrTheOfflineState() {
        network(validated = false)
        savePlaylist(active = true)
        // With no completed downloads the offline message shows. That scenario is closed before
        // the download is stored and the app relaunched.
        launchAndSee(UserFacingErrors.NO_INTERNET_NO_DOWNLOADS)
        scenario?.close()
        runBlocking {
            // A completed download under the active line's playlist key, which the offline
            // relaunch must list.
            AppModule.provideDb(app).downloadDao().upsert(DownloadEntity(
                download_id = "d1", playlist_key = playlistKeyFor(server, "demo"), type = "movie", source_id = "201",
                title = "Zebra Run", image = null, remote_url = "", local_path = "", temp_path = "", status = DownloadStatus.COMPLETED,
            ))
        }
        launchAndSee("Zebra Run")
    }

    @Test
    fun signingInFromSaasLoginLeadsToHome() {
        network(validated = true)
        launchAndSee(app.getString(R.string.saas_login_button))
        // The first two nodes that accept text, in tree order, are taken as username and then
        // password.
        val fields = scenario!!.screenNodes().mapNotNull { it.config.getOrNull(SemanticsActions.SetText)?.action }
        scenario?.onActivity { fields[0](AnnotatedString("active")); fields[1](AnnotatedString("secret")) }
        // Picks the node that both shows the button text and has a click action, skipping a child
        // that only holds the text.
        val signIn = scenario!!.screenNodes().first { app.getString(R.string.saas_login_button) in it.texts() && it.config.getOrNull(SemanticsActions.OnClick) != null }
        // The click runs on the main thread through onActivity, as a real tap would.
        scenario?.onActivity { signIn.config[SemanticsActions.OnClick].action!!() }
        scenario!!.waitForText("Profile")
        // The session holds "demo", not the typed "active", so the account's linked line became
        // the active session.
        assertEquals("demo", runBlocking { SessionRepository(app, CredentialCrypto(app)).account.first()?.username })
    }
}
