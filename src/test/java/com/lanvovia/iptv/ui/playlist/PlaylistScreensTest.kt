/*
 * Shows AddPlaylistScreen and PlaylistsScreen inside MainActivity by setting its content directly,
 * against the provider stub and, in one test, a socket that never answers. The screens' callbacks
 * append to calls, so tests can check which ones ran and in what order. Form fields are filled by
 * their index among the text-input nodes, and results are read back through the activity's
 * accountDao and session and through Room DAOs opened directly.
 */
package com.lanvovia.iptv.ui.playlist

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import com.lanvovia.iptv.MainActivity
import com.lanvovia.iptv.SessionRule
import com.lanvovia.iptv.WithoutAppNav
import com.lanvovia.iptv.data.db.AccountEntity
import com.lanvovia.iptv.data.db.DownloadEntity
import com.lanvovia.iptv.data.db.EpgCacheEntity
import com.lanvovia.iptv.data.db.FavoriteEntity
import com.lanvovia.iptv.data.db.HistoryEntity
import com.lanvovia.iptv.data.db.SearchIndexEntity
import com.lanvovia.iptv.data.db.SearchIndexMetaEntity
import com.lanvovia.iptv.data.db.SearchIndexTokenEntity
import com.lanvovia.iptv.data.repo.UserFacingErrors
import com.lanvovia.iptv.data.repo.playlistKeyFor
import com.lanvovia.iptv.data.security.CredentialCrypto
import com.lanvovia.iptv.di.AppModule
import com.lanvovia.iptv.ui.theme.Lt
import com.lanvovia.iptv.ui.theme.LtTheme
import java.net.ServerSocket
import java.nio.file.Path
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.IptvProviderStub

/** The add form and the playlist manager, in the app's Hilt activity, against the provider stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp")
class PlaylistScreensTest {
    /**
     * Both order-0 rules apply before the order-1 compose rule starts MainActivity.
     */
    @get:Rule(order = 0) val session = SessionRule()
    @get:Rule(order = 0) val withoutAppNav = WithoutAppNav()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val provider = IptvProviderStub.start(0, Path.of("stubs/data"))
    private val server = "http://127.0.0.1:${provider.port()}"
    /**
     * Log of callback names in the order the screens called them.
     */
    private val calls = mutableListOf<String>()

    @After
    fun tearDown() = provider.close()

    private fun show(content: @Composable () -> Unit) {
        // Replaces the activity's content on the UI thread, then waits for the first composition.
        rule.runOnUiThread { rule.activity.setContent { LtTheme(content) } }
        rule.waitForIdle()
    }

    private fun showAdd() = show {
        AddPlaylistScreen(earlyTrialUsed = false, onBack = { calls += "back" }, onConnected = { calls += "connected" }, onNoData = {})
    }

    // Xtream mode fields in order: Name, Server URL, Username, Password, EPG URL.
    private fun fill(vararg values: String) = values.forEachIndexed { i, v ->
        rule.onAllNodes(hasSetTextAction())[i].performTextReplacement(v)
    }

    private fun addAndWaitFor(text: String) {
        rule.onNodeWithText("Add").performClick()
        // Waits until some node shows the text, such as the error that ends a failed add.
        waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    }

    // Idles the main looper on each try, so the ViewModel's coroutines move on while the test waits.
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(30_000) { rule.waitForIdle(); condition() }

    /**
     * The first emission of the account list flow.
     */
    private fun accounts() = runBlocking { rule.activity.accountDao.list().first() }

    /**
     * Reads a text's colour through the GetTextLayoutResult semantics action, which fills the list
     * it is given.
     */
    private fun SemanticsNodeInteraction.color(): Color {
        val layout = mutableListOf<TextLayoutResult>()
        fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layout)
        return layout.first().layoutInput.style.color
    }

    @Test
    fun addingByCredentialsSavesTheLineEncryptedActivatesItAndCallsOnConnected() {
        showAdd()
        fill("Living room", server, "demo", "demo")
        rule.onNodeWithText("Add").performClick()
        waitFor { "connected" in calls }
        // single also checks that exactly one account was saved.
        val row = accounts().single()
        val crypto = CredentialCrypto(rule.activity)
        assertEquals("Living room", row.label)
        // The stored server differs from the plain URL, yet decrypting each column with
        // CredentialCrypto gives back the URL, user and password.
        assertNotEquals(server, row.server)
        assertEquals(listOf(server, "demo", "demo"), listOf(row.server, row.username, row.password).map(crypto::decrypt))
        assertEquals(4102444800000L, row.expires_at)
        val session = runBlocking { rule.activity.session.account.first() }
        assertEquals(server to "demo", session?.let { it.server to it.username })
    }

    @Test
    fun addShowsProgressAndABlankNameWrongPasswordExpiredLineOrDeadServerStopsItWithTheAppsMessage() {
        // The device is online (so a dead server is not reported as no internet), and a server that
        // takes the connection and never answers holds the add at its first step.
        val cm = rule.activity.getSystemService(ConnectivityManager::class.java)!!
        // The active network is reported as having internet, so a dead server is reported as
        // unreachable rather than offline.
        val online = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, online)
        // The socket is bound but never accepts, so the add's request gets no answer until the
        // socket is closed.
        val silent = ServerSocket(0)
        showAdd()
        fill("", "http://127.0.0.1:${silent.localPort}", "demo", "demo")
        // With a blank name, Add stays disabled.
        rule.onNodeWithText("Add").assertIsNotEnabled()
        fill("Den")
        rule.onNodeWithText("Add").assertIsEnabled().performClick()
        // While the add runs, the button reads "Adding..." and is disabled, next to the first
        // step's text and 4%.
        rule.onNodeWithText("Adding...").assertIsNotEnabled()
        rule.onNodeWithText("Checking server/login...").assertExists()
        rule.onNodeWithText("4%").assertExists()
        // Closing the socket makes the pending request fail; the form comes back with
        // PROVIDER_UNREACHABLE.
        silent.close()
        waitFor { rule.onAllNodesWithText("Add").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(UserFacingErrors.PROVIDER_UNREACHABLE).assertExists()

        // A wrong password and the expired "old" login are each rejected with their own message.
        fill("Den", server, "demo", "wrong")
        addAndWaitFor(UserFacingErrors.INVALID_LOGIN)
        fill("Den", server, "old", "old")
        addAndWaitFor(UserFacingErrors.PLAYLIST_EXPIRED)
        // None of the failed attempts saved an account.
        assertEquals(emptyList<AccountEntity>(), accounts())
        // Close carries both its button's click and focusBoost's: one tap leaves once.
        rule.onNodeWithContentDescription("Close").performClick()
        assertEquals(listOf("back"), calls)
    }

    @Test
    fun anXtreamStyleM3uLinkAddsThePlaylist() {
        showAdd()
        // Switches the form to link mode, which has three fields.
        rule.onNodeWithText("Use Xtream/M3U link").performClick()
        // Link mode fields: Name, Xtream/M3U link, EPG URL.
        fill("From link", "$server/get.php?username=demo&password=demo&type=m3u_plus")
        rule.onNodeWithText("Add").performClick()
        waitFor { "connected" in calls }
        assertEquals("From link", accounts().single().label)
        assertEquals("demo", runBlocking { rule.activity.session.account.first() }?.username)
    }

    /**
     * Inserts an account row directly; password is always "pw" and last_used 0, which the card
     * shows as a dash.
     */
    private fun seed(label: String, server: String, user: String, expiresAt: Long?) = runBlocking {
        rule.activity.accountDao.upsert(AccountEntity(label = label, server = server, username = user, password = "pw", last_used = 0, expires_at = expiresAt, last_updated = 0))
    }

    private fun showManager() = show {
        PlaylistsScreen(active = null, onAdd = { calls += "add" }, onBack = { calls += "back" }, onOpenSaas = { calls += "saas" })
    }

    @Test
    fun managerShowsEachCardMarksTheActiveOneAndOpenSwitchesTheSession() {
        // The earlier expiry is drawn in Lt.danger and the later one in Lt.textLow.
        seed("Old line", "http://old.test", "anna", 1_000_036_800_000L)
        seed("New line", "http://new.test", "ben", 4_102_488_000_000L)
        // Makes "New line" the active playlist.
        runBlocking { rule.activity.session.save("http://new.test", "ben", "pw") }
        showManager()
        waitFor { rule.onAllNodesWithText("Old line", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("http://old.test", useUnmergedTree = true).assertExists()
        rule.onNodeWithText("anna · last used —", useUnmergedTree = true).assertExists()
        assertEquals(Lt.danger, rule.onNodeWithText("Expires 9 Sep 2001", useUnmergedTree = true).color())
        assertEquals(Lt.textLow, rule.onNodeWithText("Expires 1 Jan 2100", useUnmergedTree = true).color())
        // One ACTIVE pill; the active card is the one that takes no click of its own.
        rule.onAllNodesWithText("ACTIVE", useUnmergedTree = true).assertCountEquals(1)
        // The active card has no click action of its own; the other card does.
        rule.onNode(hasText("New line") and hasClickAction()).assertDoesNotExist()
        rule.onNode(hasText("Old line") and hasClickAction()).assertExists()

        // These clicks call back "add" then "saas"; Open on the first card ("Old line") switches
        // the session and calls back.
        rule.onNodeWithText("Add playlist").performClick()
        rule.onNodeWithText("Add source").performClick()
        rule.onAllNodesWithText("Open")[0].performClick()
        waitFor { "back" in calls }
        assertEquals(listOf("add", "saas", "back"), calls)
        assertEquals("anna", runBlocking { rule.activity.session.account.first() }?.username)
        // last_used is updated after the switch, so the test waits for it to rise above 0.
        waitFor { accounts().first { it.label == "Old line" }.last_used > 0 }
        rule.onNode(hasText("Old line") and hasClickAction()).assertDoesNotExist()
        rule.onNode(hasText("New line") and hasClickAction()).assertExists()
    }

    @Test
    fun deleteAsksThenRemovesThePlaylistAndEverythingStoredForIt() = runBlocking {
        seed("Gone", "http://gone.test", "zed", null)
        seed("Kept", "http://kept.test", "kim", null)
        rule.activity.session.save("http://gone.test", "zed", "pw")
        val key = playlistKeyFor("http://gone.test", "zed")
        val other = playlistKeyFor("http://kept.test", "kim")
        // A separate database handle, closed at the end of the test.
        val db = AppModule.provideDb(rule.activity)
        db.favoriteDao().add(FavoriteEntity(key, "live", 1, "One", null))
        // The same favourite under the other key shows that the delete only removes rows of the
        // deleted playlist.
        db.favoriteDao().add(FavoriteEntity(other, "live", 1, "One", null))
        db.historyDao().upsert(HistoryEntity(key, "movie", 2, "Two", null, position_ms = 5))
        db.searchIndexDao().put(listOf(SearchIndexEntity(key, "live", 1, "One", "one", null, null, null)))
        db.searchIndexDao().putTokens(listOf(SearchIndexTokenEntity(key, "live", "one", 1)))
        db.searchIndexDao().putMeta(SearchIndexMetaEntity(key, 1, 1, 0, 0))
        db.epgCacheDao().put(EpgCacheEntity(key, 1, "[]", 1))
        // A download row for the deleted playlist, with paths that do not exist on disk.
        rule.activity.downloadDao.upsert(DownloadEntity("d1", key, "movie", "2", title = "Two", image = null, remote_url = "$server/x", local_path = "/nonexistent/a", temp_path = "/nonexistent/b"))
        showManager()
        waitFor { rule.onAllNodesWithText("Gone", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

        rule.onAllNodesWithText("Delete")[0].performClick()
        // The confirmation is shown, and both accounts still exist until it is confirmed.
        rule.onNodeWithText("Delete \"Gone\"? This removes the saved playlist from this device.").assertExists()
        assertEquals(listOf("Gone", "Kept"), accounts().map { it.label })
        // The Delete inside the dialog, not the card's button of the same name.
        rule.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        waitFor { accounts().map { it.label } == listOf("Kept") && runBlocking { rule.activity.downloadDao.listAll(key).isEmpty() } }
        // The deleted playlist was the active one, so the session is cleared.
        assertEquals(null, rule.activity.session.account.first())
        // Of all the rows seeded for the deleted key nothing is left, while the other playlist's
        // favourite survives.
        assertEquals(
            listOf(false, true, null, 0, 0, null, null),
            listOf(
                db.favoriteDao().isFav(key, "live", 1),
                db.favoriteDao().isFav(other, "live", 1),
                db.historyDao().get(key, "movie", 2),
                db.searchIndexDao().count(key),
                db.searchIndexDao().tokenCount(key, "live"),
                db.searchIndexDao().meta(key),
                db.epgCacheDao().get(key, 1),
            ),
        )
        db.close()
    }
}
