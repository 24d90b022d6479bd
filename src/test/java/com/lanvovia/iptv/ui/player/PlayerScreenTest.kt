/*
 * Launches MainActivity, saves demo/demo as the session, then replaces the content with a NavHost
 * that declares the player routes, an empty start route and a home route that captures its
 * HomeViewModel. Tests navigate by route and use until to pump the main looper until a condition
 * holds. They find the ExoPlayer through the PlayerView in the view tree and read Room for
 * history, favourites and downloads. Clicks run the OnClick semantics action, and leave waits for
 * the back-stack entry to be destroyed so that work the player does on leaving has run before Room
 * is checked.
 */
package com.lanvovia.iptv.ui.player

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ActivityScenario
import com.lanvovia.iptv.MainActivity
import com.lanvovia.iptv.SessionRule
import com.lanvovia.iptv.data.db.DownloadEntity
import com.lanvovia.iptv.data.db.DownloadStatus
import com.lanvovia.iptv.data.repo.UserFacingErrors
import com.lanvovia.iptv.di.AppModule
import com.lanvovia.iptv.screenNodes
import com.lanvovia.iptv.texts
import com.lanvovia.iptv.ui.home.HomeViewModel
import com.lanvovia.iptv.ui.home.Section
import com.lanvovia.iptv.ui.theme.LtTheme
import com.lanvovia.iptv.waitForText
import java.io.File
import java.nio.file.Path
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.IptvProviderStub

/**
 * The three player routes as AppNav declares them, in MainActivity with its Hilt graph
 * (PlayerViewModel reads the keys Navigation puts in its SavedStateHandle), Room, Media3 and the
 * provider stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class PlayerScreenTest {
    @get:Rule val session = SessionRule()
    @get:Rule val tmp = TemporaryFolder()
    /**
     * A stub per test instance, started when the field is set up and closed in tearDown.
     */
    private val provider = IptvProviderStub.start(0, Path.of("stubs/data"))
    private val server = "http://127.0.0.1:${provider.port()}"
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var nav: NavHostController
    private lateinit var home: HomeViewModel
    /**
     * lazy because activity is only assigned in setUp; the first use comes after that.
     */
    private val db by lazy { AppModule.provideDb(activity) }
    /**
     * A getter, so each use reads the account saved at that moment; it throws if none is saved.
     */
    private val playlistKey get() = runBlocking { activity.session.account.first()!!.playlistKey }

    @Before
    fun setUp() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // onActivity runs on the main thread and hands over the launched instance for later use.
        scenario.onActivity { activity = it }
        // The session is saved before the content is set.
        runBlocking { activity.session.save(server, "demo", "demo") }
        scenario.onActivity {
            it.setContent {
                LtTheme {
                    nav = rememberNavController()
                    NavHost(nav, "start") {
                        composable("start") {}
                        // collectAsState keeps the account flow collected while home is composed,
                        // so home.account.value fills in for the test to wait on.
                        composable("home") { home = hiltViewModel<HomeViewModel>().also { vm -> vm.account.collectAsState() } }
                        composable("player/{type}/{id}/{name}") { PlayerScreen(onBack = { nav.popBackStack() }) }
                        composable("episode/{id}/{ext}/{name}") { EpisodeScreen(onBack = { nav.popBackStack() }) }
                        composable("offline/{downloadId}/{name}") { OfflineDetailScreen(onBack = { nav.popBackStack() }) }
                    }
                }
            }
        }
        // nav is assigned during the first composition, so nothing can navigate until that has
        // run.
        until { ::nav.isInitialized }
    }

    @After
    fun tearDown() {
        // The activity closes first, then the test's database handle, then the stub.
        scenario.close()
        db.close()
        provider.close()
    }

    /** Runs the main looper and its clock (the app's, ExoPlayer's and Room's callbacks) until [cond] holds. */
    private fun until(cond: () -> Boolean) {
        // A 15 s real-time deadline; on timeout the message lists every text on screen.
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out; shown: ${scenario.screenNodes().flatMap { it.texts() }}" }
            // Each round advances 20 ms of looper time, then sleeps briefly so work on other
            // threads can finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    /** Goes to a route as AppNav does (names URL-encoded). */
    private fun open(route: String) = scenario.onActivity { nav.navigate(route) }

    /**
     * Matches either a node's text or its content description, so icon-only controls can be found
     * by description.
     */
    private fun SemanticsNode.shows(label: String) =
        label in texts() || label in config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun shown(label: String) = scenario.screenNodes().any { it.shows(label) }

    /** Clicks the control or row showing [label] (a text or an icon's description). */
    private fun click(label: String) {
        // Re-queried on every call because the tree changes; only nodes that carry an OnClick
        // action count.
        val clickable = { scenario.screenNodes().firstOrNull { it.shows(label) && it.config.getOrNull(SemanticsActions.OnClick) != null } }
        until { clickable() != null }
        // The action is invoked on the main thread through onActivity.
        clickable()!!.let { scenario.onActivity { _ -> it.config[SemanticsActions.OnClick].action!!() } }
    }

    /** Leaves the player with its Close control (AppNav's onBack pops it) until its entry and ViewModel are gone. */
    private fun leave() {
        // The entry is captured before the click, since once the player is popped the current
        // entry is a different one.
        val entry = nav.currentBackStackEntry!!
        click("Close")
        // A DESTROYED entry means the player's ViewModel has been cleared.
        until { entry.lifecycle.currentState == Lifecycle.State.DESTROYED }
    }

    private fun surface(): PlayerView? {
        // Depth-first walk of the view tree that returns the first PlayerView it meets.
        fun find(v: View): PlayerView? = v as? PlayerView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
        return find(activity.window.decorView)
    }

    /** The ExoPlayer the screen's PlayerEngine built, found on the video surface. */
    private fun player(): Player? = surface()?.player

    /** Waits until the engine was handed [url] and reports a state past buffering, which the screen shows. */
    private fun awaitPlaying(url: String): Player {
        // The media item's URI is compared as a string; any state at or past STATE_READY counts,
        // which includes STATE_ENDED.
        until { player()?.let { it.currentMediaItem?.localConfiguration?.uri.toString() == url && it.playbackState >= Player.STATE_READY } == true }
        // The engine can be ready before the screen drops its "Loading…" text, so that is awaited
        // too.
        until { scenario.screenNodes().none { "Loading…" in it.texts() } }
        return player()!!
    }

    /**
     * A completed download row for movie 201 whose local path is the given file.
     */
    private fun completedDownload(file: File) = runBlocking {
        db.downloadDao().upsert(DownloadEntity(download_id = "d201", playlist_key = playlistKey, type = "movie",
            source_id = "201", title = "Zebra Run", image = null, remote_url = "", local_path = file.path,
            temp_path = file.path + ".part", status = DownloadStatus.COMPLETED))
    }

    @Test
    fun eachRouteHandsTheEngineItsUrlAndAMissingLocalFileShowsFileNotFound() {
        open("player/live/101/Ocean+News")
        awaitPlaying("$server/live/demo/demo/101.")
        // the extension comes from the movie's vod info (mkv), not the default mp4
        open("player/movie/202/Ocean+Deep")
        awaitPlaying("$server/movie/demo/demo/202.mkv")
        open("episode/30202/mkv/The+Storm")
        awaitPlaying("$server/series/demo/demo/30202.mkv")

        // The stub clip is copied into a temp file so that it can be deleted later in the test.
        val file = tmp.newFile("zebra.mp4").apply { writeBytes(File("stubs/media/clip.mp4").readBytes()) }
        completedDownload(file)
        open("offline/d201/Zebra+Run")
        awaitPlaying("file://${file.path}")
        // The player is closed before the file is deleted; opening the same route again then finds
        // no file and shows FILE_NOT_FOUND.
        leave()
        file.delete()
        open("offline/d201/Zebra+Run")
        scenario.waitForText(UserFacingErrors.FILE_NOT_FOUND)
    }

    @Test
    fun movieProgressIsSavedOnLeavingResumesThereKeepsResizeAndCountsAsWatchedPast90Percent() {
        // The saved history row for movie 201, or null while none is stored.
        fun saved() = runBlocking { db.historyDao().get(playlistKey, "movie", 201) }
        open("player/movie/201/Zebra+Run")
        // Pausing and then seeking to 400 ms makes the position saved on leaving exactly 400.
        awaitPlaying("$server/movie/demo/demo/201.mp4").run { pause(); seekTo(400) }
        click("Resize") // fill -> zoom, kept for the playlist
        leave()
        // History is written when the player is left, so the test waits for the row to appear.
        until { saved() != null }
        assertEquals(400L to false, saved()!!.position_ms to saved()!!.watched)
        assertTrue(saved()!!.duration_ms > 400)

        open("player/movie/201/Zebra+Run")
        val p = awaitPlaying("$server/movie/demo/demo/201.mp4")
        // The ViewModel scoped to the current back-stack entry, the same instance the screen uses.
        val vm = ViewModelProvider(nav.currentBackStackEntry!!)[PlayerViewModel::class.java]
        assertEquals(400L, vm.ui.value.resumeMs)
        assertTrue("resumed at ${p.currentPosition}", p.currentPosition >= 400)
        // The zoom picked by the Resize click is kept when the movie is opened again.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, surface()!!.resizeMode)

        p.pause()
        // Seeking to 95% of the duration passes the 90% mark, so on leaving the movie counts as
        // watched and its saved position goes back to 0.
        p.seekTo(p.duration * 95 / 100)
        leave()
        until { saved()?.watched == true }
        assertEquals(0L, saved()!!.position_ms)
    }

    @Test
    fun miniGuideListsTheCategoryWithNowNextSwitchesChannelAndTogglesFavourite() {
        // Home (its Hilt ViewModel) prepares the guide context before it opens a live channel
        open("home")
        // Waits until the home route is composed and its view model has the account.
        until { ::home.isInitialized && home.account.value != null }
        home.switchSection(Section.LIVE)
        until { home.state.value.live.map { it.stream_id } == listOf(101, 102, 103) }
        // Guide data is loaded for all three channels before the mini guide is prepared.
        listOf(101, 102, 103).forEach(home::loadEpgForChannel)
        until { home.epgByChannel.value.size == 3 }
        // Prepares the mini guide for channel 101 before the player opens it.
        home.prepareLiveMiniGuide(101)

        open("player/live/101/Ocean+News")
        awaitPlaying("$server/live/demo/demo/101.")
        // "World Report" is another channel of the same category, while "Sports One" from category
        // 2 must be absent.
        scenario.waitForText("World Report")
        val shown = scenario.screenNodes().flatMap { it.texts() }
        assertTrue("Sports One" !in shown)
        val epg = home.epgByChannel.value.getValue(101)
        // The current listing is the one flagged now_playing, and the next line is expected to
        // show the listing after it.
        val now = epg.indexOfFirst { it.now_playing == 1 }
        assertTrue(shown.containsAll(listOf("Now: ${epg[now].title}", "Next: ${epg[now + 1].title}")))

        // Picking a row in the mini guide switches playback to that channel.
        click("City News")
        awaitPlaying("$server/live/demo/demo/102.")

        // the favourite follows the channel now playing
        fun isFav(id: Int) = runBlocking { db.favoriteDao().isFav(playlistKey, "live", id) }
        click("Add to favorites")
        until { shown("Remove from favorites") }
        // The favourite goes to channel 102, now playing, and 101 is left untouched.
        assertEquals(true to false, isFav(102) to isFav(101))
        click("Remove from favorites")
        until { shown("Add to favorites") }
        assertEquals(false, isFav(102))
    }
}
