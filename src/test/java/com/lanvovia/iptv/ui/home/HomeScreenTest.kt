/*
 * Runs HomeScreen inside MainActivity with its real Hilt-provided session, DAOs and settings, on a
 * 1280x800 dp screen, against the provider stub, and checks each section through the UI. show sets
 * the content, which collects the session account and the saved accounts as state, and then saves
 * demo/demo so the screen loads the catalogue. The screen's callbacks record plays and opened
 * items in test variables. Tests find nodes by text or content description, wait up to 15 s for
 * them, click them, and then check what was recorded.
 */
package com.lanvovia.iptv.ui.home

import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.lanvovia.iptv.MainActivity
import com.lanvovia.iptv.WithoutAppNav
import com.lanvovia.iptv.data.db.AccountEntity
import com.lanvovia.iptv.data.db.DownloadEntity
import com.lanvovia.iptv.data.db.DownloadStatus
import com.lanvovia.iptv.data.repo.SettingsRepository
import com.lanvovia.iptv.data.security.CredentialCrypto
import com.lanvovia.iptv.ui.theme.LtTheme
import java.io.File
import java.nio.file.Path
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.IptvProviderStub

/** HomeScreen in MainActivity's Hilt graph (real ViewModels, Room, DataStore) over the provider stand-in, as demo/demo. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class HomeScreenTest {
    /**
     * Order 0 makes this the outer rule, applied before the compose rule launches the activity.
     */
    @get:Rule(order = 0) val withoutAppNav = WithoutAppNav()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Port 0 lets the stub pick a free port.
     */
    private val provider = IptvProviderStub.start(0, Path.of("stubs/data"))
    private val server = "http://127.0.0.1:${provider.port()}"
    /**
     * Every play callback appends (type, id, name), so tests check played.last().
     */
    private val played = mutableListOf<Triple<String, Int, String>>()
    /**
     * A getter, because the activity exists only after the compose rule has launched it.
     */
    private val session get() = compose.activity.session
    /**
     * Blocks on the first emitted account. !! throws if no line is saved, so this is only valid
     * after show.
     */
    private val playlistKey get() = runBlocking { session.account.first()!!.playlistKey }

    // The session DataStore is one per JVM and outlives each test's app (and its key file), whose
    // DownloadRepository keeps reading it: every test uses the same key and leaves the session empty.
    @Before
    fun sameKey() = File(compose.activity.filesDir, "credential.key").writeBytes(ByteArray(32) { it.toByte() })

    @After
    fun tearDown() {
        runBlocking { session.clear() }
        provider.close()
    }

    private fun show(onSourcePicked: (AccountEntity) -> Unit = {}, onOpenOffline: (String, String) -> Unit = { _, _ -> }) {
        // setContent must run on the main thread.
        compose.runOnUiThread { compose.activity.setContent {
            // Both flows start as null until their first emission.
            val account by session.account.collectAsState(null)
            val accounts by compose.activity.accountDao.list().collectAsState(null)
            LtTheme {
                HomeScreen(account, accounts, {}, {}, onOpenOffline, { t, id, name -> played += Triple(t, id, name) }, onSourcePicked, {})
            }
        } }
        // Saved after the content is set, so the collected account changes from null to demo and
        // the screen reacts to that change.
        runBlocking { session.save(server, "demo", "demo") }
    }

    private fun waitFor(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun gone(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    private fun open(section: String) = compose.onNodeWithContentDescription(section).performClick()

    /**
     * The same text can appear in nodes that cannot be clicked, so only clickable nodes are kept
     * and the first one is clicked.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text).filter(hasClickAction()).onFirst().performClick()

    @Test
    fun liveListsTheFirstCategorysChannelsAndPlaysOne() {
        show()
        open("Live")
        waitFor("Ocean News")
        waitFor("World Report")
        // Only the first category's channels are listed.
        compose.onAllNodesWithText("Sports One").assertCountEquals(0)
        click("City News")
        assertEquals(Triple("live", 102, "City News"), played.last())
    }

    @Test
    fun movieShelfSeeAllOpensThatCategorysGrid() {
        show()
        open("Movies")
        waitFor("Recently added")
        waitFor("Zebra Run")
        // "Recently added" is the second category's shelf: Documentary
        click("See all")
        // Zebra Run disappearing shows that the grid has replaced the shelves.
        gone("Zebra Run")
        listOf("Ocean Deep", "Mountain Echo", "Bridges").forEach(::waitFor)
        click("Bridges")
        assertEquals(Triple("movie", 206, "Bridges"), played.last())
    }

    @Test
    fun seriesClickHandsTheSeriesOver() {
        show()
        open("Series")
        waitFor("Trending")
        waitFor("Garden Friends")
        click("Garden Friends")
        assertEquals(Triple("series", 302, "Garden Friends"), played.last())
    }

    // On a low-memory device (as under Robolectric) "All" empties the shelves' map; they load it again.
    @Test
    fun choosingAllAgainKeepsTheShelves() {
        show()
        listOf("Movies" to "Zebra Run", "Series" to "Garden Friends").forEach { (section, title) ->
            open(section)
            waitFor(title)
            click("All")
            compose.waitForIdle()
            // The shelf title must come back after "All" is chosen again.
            waitFor(title)
        }
    }

    @Test
    fun searchShowsAMatchInEachGroup() {
        show()
        open("Search")
        // The search field is the only node that accepts text input.
        compose.onNode(hasSetTextAction()).performTextInput("ocean")
        // Each matching title plus a count header for each group.
        listOf("Ocean News", "Ocean Deep", "Ocean Tales", "TV (1)", "Movies (1)", "Series (1)").forEach(::waitFor)
    }

    @Test
    fun favoritesListAFavouriteAndRemoveIt() {
        show()
        open("Live")
        waitFor("Ocean News")
        compose.onAllNodesWithContentDescription("Add to favorites").onFirst().performClick()
        // Exactly one Remove button means exactly one channel was made a favourite.
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("Remove from favorites").fetchSemanticsNodes().size == 1 }
        open("Favorites")
        waitFor("All (1)")
        compose.onNodeWithText("Ocean News").assertExists()
        click("Play")
        assertEquals(Triple("live", 101, "Ocean News"), played.last())
        click("Remove")
        waitFor("All (0)")
        gone("Ocean News")
    }

    @Test
    fun downloadsListACompletedDownloadAndOpenIt() {
        var opened: Pair<String, String>? = null
        show(onOpenOffline = { id, name -> opened = id to name })
        runBlocking {
            compose.activity.downloadDao.upsert(
                DownloadEntity("d1", playlistKey, "movie", "201", title = "Zebra Run", image = null, remote_url = "x",
                    local_path = "zebra.mp4", temp_path = "zebra.part", status = DownloadStatus.COMPLETED),
            )
        }
        open("Downloads")
        waitFor("Zebra Run")
        click("Zebra Run")
        assertEquals("d1" to "Zebra Run", opened)
    }

    @Test
    fun settingsRowChangesTheStoredValue() {
        show()
        open("Settings")
        // The current resize mode is shown as "fill". Clicking the Resize row changes it to "fit",
        // which is then read back from SettingsRepository under this playlist key.
        waitFor("fill")
        click("Resize")
        waitFor("fit")
        assertEquals("fit", SettingsRepository(compose.activity, session).read(playlistKey).resizeMode)
    }

    @Test
    fun profileSwitchesTheActivePlaylist() {
        val crypto = CredentialCrypto(compose.activity)
        // Server, username and password are stored encrypted, with the same value used as both
        // username and password.
        fun row(label: String, user: String) =
            AccountEntity(0, label, crypto.encrypt(server), crypto.encrypt(user), crypto.encrypt(user), 0, null, 0)
        runBlocking { listOf(row("Demo line", "demo"), row("Trial line", "trial")).forEach { compose.activity.accountDao.upsert(it) } }
        // Picking a source selects that account's id in the session.
        show(onSourcePicked = { runBlocking { session.selectAccount(it.id) } })
        open("Profile")
        // The profile shows "user · server" for the active line.
        waitFor("demo · $server")
        click("Trial line")
        waitFor("trial · $server")
        assertEquals("trial", runBlocking { session.account.first()?.username })
    }
}
