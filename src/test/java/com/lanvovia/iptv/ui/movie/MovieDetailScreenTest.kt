/*
 * Renders MovieDetailScreen under Robolectric at the TV size, with a MovieDetailViewModel built by
 * hand from DetailTestEnv's route handle, repositories and DAOs. Each test clicks through
 * semantics actions, waits for visible text and then checks Room through the env's DAOs. JUnit
 * makes a new instance per test, so each gets its own env, and tearDown closes it so that neither
 * the session nor the stub carries over.
 */
package com.lanvovia.iptv.ui.movie

import android.app.Application
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import com.lanvovia.iptv.data.db.DownloadStatus
import com.lanvovia.iptv.data.repo.UserFacingErrors
import com.lanvovia.iptv.ui.theme.LtTheme
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.IptvProviderStub

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = TV_SCREEN)
class MovieDetailScreenTest {
    /**
     * Order 0 registers the host activity before the order-1 compose rule starts it.
     */
    @get:Rule(order = 0) val host = ComposeHostRegistered()
    @get:Rule(order = 1) val compose = createComposeRule()
    private val env = DetailTestEnv()

    @After fun tearDown() = env.close()

    /**
     * By default onPlay ignores plays; the playback test passes a lambda that records them.
     */
    private fun show(id: Int, name: String, onPlay: (Int, String) -> Unit = { _, _ -> }): MovieDetailViewModel {
        val vm = MovieDetailViewModel(env.route(id, name), env.repo, env.downloads, env.db.favoriteDao(), env.session)
        compose.setContent { LtTheme { MovieDetailScreen(onBack = {}, onPlay = onPlay, viewModel = vm) } }
        return vm
    }

    /**
     * Runs the node's OnClick semantics action directly, not through a simulated touch.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun showsInfoKeepsFavouriteDrivesDownloadAndPlays() {
        var played: Pair<Int, String>? = null
        show(201, "Zebra Run") { id, name -> played = id to name }
        compose.waitForText("A courier crosses the city in one night.")
        compose.onNodeWithText("Zebra Run").assertIsDisplayed()
        // recommendations: the other movies of category 10 only
        compose.waitForText("Alpha Strike")
        // "Ocean Deep" belongs to another category, so it must not appear among the
        // recommendations.
        compose.onAllNodesWithText("Ocean Deep").assertCountEquals(0)

        click("Add to favorites")
        compose.waitForText("Remove from favorites")
        assertTrue(runBlocking { env.db.favoriteDao().isFav(env.playlistKey, "movie", 201) })

        val dao = env.db.downloadDao()
        click("Download")
        compose.waitForText("Queued")
        // The row the click created is found by playlist key, type and the source id as a string.
        val row = runBlocking { dao.getBySource(env.playlistKey, "movie", "201") }!!
        // The container extension is read from the catalogue and stored on the row.
        assertEquals("mp4", row.container_extension)
        click("Pause")
        compose.waitForText("Paused")
        assertEquals(DownloadStatus.PAUSED, runBlocking { dao.get(row.download_id) }?.status)
        click("Resume")
        // Resuming sends the download back to the queue, so the label returns to "Queued".
        compose.waitForText("Queued")
        click("Cancel")
        // After cancelling, the button reads "Download" again and the row is deleted from Room.
        compose.waitForText("Download")
        assertNull(runBlocking { dao.get(row.download_id) })

        click("Play")
        assertEquals(201 to "Zebra Run", played)
    }

    @Test
    fun hlsDownloadIsRefusedOnScreen() {
        // The test's name says this title streams as HLS; the download is expected to be refused
        // with UNSUPPORTED_DOWNLOAD.
        show(205, "Night Stream")
        compose.waitForText("Download")
        click("Download")
        compose.waitForText(UserFacingErrors.UNSUPPORTED_DOWNLOAD)
    }

    @Test
    fun unreachableProviderShowsErrorAndRetryLoads() {
        // The port is kept so the stub can be restarted on it later; the saved session URL still
        // points there.
        val port = env.provider.port()
        env.provider.close()
        show(202, "Ocean Deep")
        compose.waitForText(UserFacingErrors.PROVIDER_UNREACHABLE)
        // use closes the restarted stub when the block ends, after Retry has loaded the
        // description.
        IptvProviderStub.start(port, Path.of("stubs/data")).use {
            click("Retry")
            compose.waitForText("Life at the bottom of the sea.")
        }
    }
}
