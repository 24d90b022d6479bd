/*
 * Tests SeriesDetailScreen with a ViewModel built by hand from DetailTestEnv's route, repository,
 * downloads, favourite DAO and session, on a plain Application with the TV_SCREEN qualifiers. The
 * screen's callbacks only record their arguments. The tests check those together with the database
 * rows that clicks produce.
 */
package com.lanvovia.iptv.ui.series

import android.app.Application
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import com.lanvovia.iptv.ui.movie.ComposeHostRegistered
import com.lanvovia.iptv.ui.movie.DetailTestEnv
import com.lanvovia.iptv.ui.movie.TV_SCREEN
import com.lanvovia.iptv.ui.movie.waitForText
import com.lanvovia.iptv.ui.theme.LtTheme
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = TV_SCREEN)
class SeriesDetailScreenTest {
    @get:Rule(order = 0) val host = ComposeHostRegistered()
    /**
     * Order 1 runs the Compose rule inside ComposeHostRegistered.
     */
    @get:Rule(order = 1) val compose = createComposeRule()
    private val env = DetailTestEnv()
    private var episode: Triple<String, String, String>? = null
    private var opened: Pair<Int, String>? = null

    @After fun tearDown() = env.close()

    private fun show(id: Int, name: String) {
        val vm = SeriesDetailViewModel(env.route(id, name), env.repo, env.downloads, env.db.favoriteDao(), env.session)
        compose.setContent {
            LtTheme {
                SeriesDetailScreen(vm, onBack = {}, onEpisodeClick = { i, e, t -> episode = Triple(i, e, t) },
                    onOpenSeries = { i, t -> opened = i to t })
            }
        }
    }

    /**
     * Fires the node's OnClick action directly instead of injecting a touch.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun seasonsInOrderEpisodesDownloadFavouriteAndRecommendation() {
        show(301, "Ocean Tales")
        compose.waitForText("1. Pilot")
        // The left edges, read in list order, must already be sorted. So the tabs run 1, 2, 10
        // rather than in text order, where Season 10 would precede Season 2.
        val left = listOf("Season 1", "Season 2", "Season 10").map {
            compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.left
        }
        assertEquals(left.sorted(), left)
        compose.onAllNodesWithText("1. Return").assertCountEquals(0)

        click("Season 2")
        compose.waitForText("2. The Storm")
        click("2. The Storm")
        // The episode callback gets id, container extension and title.
        assertEquals(Triple("30202", "mkv", "The Storm"), episode)

        compose.onAllNodesWithText("Download")[0].performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("Queued")
        // The first Download button queues episode 30201, and its row keeps the series id 301 as
        // parent.
        val row = runBlocking { env.db.downloadDao().getBySource(env.playlistKey, "episode", "30201") }!!
        assertEquals(301, row.parent_id)

        click("Add to favorites")
        compose.waitForText("Remove from favorites")
        assertTrue(runBlocking { env.db.favoriteDao().isFav(env.playlistKey, "series", 301) })

        // The recommendation may appear later, hence the wait; opening it passes the other series'
        // id and name.
        compose.waitForText("Cold Files")
        click("Cold Files")
        assertEquals(303 to "Cold Files", opened)
    }

    @Test
    fun missingSeriesIdShowsTheMessageWithoutRetry() {
        // Id 0 yields the missing-id message, with no Retry offered.
        show(0, "")
        compose.waitForText("Series ID missing from selected item")
        compose.onAllNodesWithText("Retry").assertCountEquals(0)
    }
}
