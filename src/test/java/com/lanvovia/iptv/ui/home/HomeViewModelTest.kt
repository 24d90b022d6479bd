/*
 * Drives HomeViewModel end to end against the real repositories, a Room database and a local HTTP
 * provider stub whose catalogue is stubs/data/provider.json plus generated channels and movies.
 * setUp writes the enlarged catalogue into a temp folder, starts the stub on a free port and saves
 * demo/demo as the session, so every newVm call begins signed in. The view model works through
 * coroutines and main-looper posts, so each check goes through waitFor, which advances
 * Robolectric's main looper and clock in steps while keeping the watched StateFlow collected.
 * tearDown cancels the shared scope before it closes the stub and the database.
 */
package com.lanvovia.iptv.ui.home

import android.app.ActivityManager
import android.net.ConnectivityManager
import android.os.Looper
import com.lanvovia.iptv.data.db.DownloadEntity
import com.lanvovia.iptv.data.db.DownloadStatus
import com.lanvovia.iptv.data.model.LiveStream
import com.lanvovia.iptv.data.repo.Account
import com.lanvovia.iptv.data.repo.EpgRepository
import com.lanvovia.iptv.data.repo.IptvRepository
import com.lanvovia.iptv.data.repo.SessionRepository
import com.lanvovia.iptv.data.repo.UserFacingErrors
import com.lanvovia.iptv.data.security.CredentialCrypto
import com.lanvovia.iptv.di.AppModule
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.IptvProviderStub
import stubs.StubHttp

/** HomeViewModel joined with the real repositories, Room and the provider stand-in (its data plus extra titles). */
@RunWith(RobolectricTestRunner::class)
class HomeViewModelTest {
    @get:Rule val tmp = TemporaryFolder()
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * The Room database that every view model in a test shares; tearDown closes it.
     */
    private val db = AppModule.provideDb(ctx)
    private val session = SessionRepository(ctx, CredentialCrypto(ctx))
    /**
     * Hosts the short-lived collectors that waitFor launches; tearDown cancels it so no collector
     * outlives the test.
     */
    private val scope = MainScope()
    private lateinit var provider: StubHttp
    private lateinit var server: String

    @Before
    fun setUp() {
        // Sets the memory class that ActivityManager reports to this process to 256, so the value
        // does not depend on Robolectric's default.
        shadowOf(ctx.getSystemService(ActivityManager::class.java)).setMemoryClass(256)
        val data = JSONObject(File("stubs/data/provider.json").readText())
        // Appends n generated items to the named array of the catalogue; item receives the 1-based
        // index, so ids start at the base plus one (1001..1035 and 2001..2110 below).
        fun add(list: String, n: Int, item: (Int) -> JSONObject) =
            (1..n).forEach { data.getJSONArray(list).put(item(it)) }
        // 35 more "Ocean" channels for search paging; 110 more movies in Action for grid paging
        add("live", 35) { JSONObject().put("stream_id", 1000 + it).put("name", "Ocean Extra %02d".format(it)).put("category_id", "3") }
        // The grid test's total of 113 counts these 110 films on top of category 10's own movies,
        // which is what pushes the grid past one 100-item page.
        add("vod", 110) {
            JSONObject().put("stream_id", 2000 + it).put("name", "Film %03d".format(it)).put("category_id", "10")
                .put("container_extension", "mp4").put("added", "1600000000")
        }
        // The stub serves files from a directory, so the enlarged JSON goes under the same file
        // name into a fresh temp folder and the shared stub data stays untouched.
        val dir = tmp.newFolder("provider")
        File(dir, "provider.json").writeText(data.toString())
        // Port 0 lets the stub pick a free port; the server URL is built from the port it reports.
        provider = IptvProviderStub.start(0, dir.toPath())
        server = "http://127.0.0.1:${provider.port()}"
        // save suspends; runBlocking finishes it before any view model is built, so newVm's wait
        // for the demo account can succeed.
        runBlocking { session.save(server, "demo", "demo") }
    }

    @After
    fun tearDown() {
        // The collectors are cancelled first, so none of them is still reading when the stub and
        // the database close.
        scope.cancel()
        provider.close()
        db.close()
    }

    /**
     * Each call builds a fresh repository and view model over the same database and session, which
     * lets the search test check that a second instance finds the index the first one persisted.
     */
    private fun newVm(): HomeViewModel {
        val repo = IptvRepository(session, db)
        val vm = HomeViewModel(
            ctx, repo, EpgRepository(repo, session, db.epgCacheDao()), session,
            db.favoriteDao(), db.searchIndexDao(), db.downloadDao(),
        )
        // Blocks until the view model has picked up the saved demo account, since the flows the
        // tests read are expected only after that.
        waitFor(vm.account) { it?.username == "demo" }
        return vm
    }

    /** Runs the main looper (and its clock) until [flow], kept subscribed meanwhile, meets [cond]. */
    private fun <T> waitFor(flow: StateFlow<T>, cond: (T) -> Boolean): T {
        val watcher = scope.launch { flow.collect {} }
        try {
            // 600 rounds of 50 ms of looper time give up to 30 s of simulated time; the short real
            // sleep between rounds lets work on other threads (HTTP, Room) finish.
            repeat(600) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                // After a match, one more idle runs whatever is now due, so work posted with the
                // same emission is done before the test goes on.
                if (cond(flow.value)) return flow.value.also { shadowOf(Looper.getMainLooper()).idle() }
                Thread.sleep(5)
            }
            // fail throws; error only satisfies the non-Unit return type.
            fail("timed out, last value: ${flow.value}")
            error("unreachable")
        } finally {
            // finally cancels the collector both on a match and on a timeout.
            watcher.cancel()
        }
    }

    private fun List<LiveStream>.names() = map { it.name }

    @Test
    fun liveListsCategoriesWithCountsSelectsTheFirstAndFiltersByText() {
        val vm = newVm()
        vm.switchSection(Section.LIVE)
        val s = waitFor(vm.state) { it.live.isNotEmpty() }
        assertEquals(listOf("News", "Sports", "Music"), s.categories.map { it.category_name })
        assertEquals("1", s.activeCategoryId)
        // The expected map holds only category 1, the selected one, with its three channels.
        waitFor(vm.categoryCounts) { it == mapOf("1" to 3) }
        waitFor(vm.visibleLive) { it.names() == listOf("Ocean News", "City News", "World Report") }
        vm.selectCategory("2")
        waitFor(vm.visibleLive) { it.names() == listOf("Sports One", "Goal TV") }
        // The search is matched without regard to case: "GOAL" finds "Goal TV" and drops "Sports
        // One".
        vm.search("GOAL")
        waitFor(vm.visibleLive) { it.names() == listOf("Goal TV") }
        waitFor(vm.filteredTotal) { it == 1 }
    }

    @Test
    fun moviesAndSeriesGridsSortByNameAndLoadMoreGrowsThePage() {
        val vm = newVm()
        vm.switchSection(Section.MOVIES)
        waitFor(vm.state) { s -> s.categories.any { it.category_id == "10" } }
        vm.selectCategory("10")
        vm.setSort(SortMode.NAME)
        // The first page holds 100 items, and under NAME sort it starts with "Alpha Strike".
        val page = waitFor(vm.visibleVod) { it.size == 100 && it.first().name == "Alpha Strike" }
        assertEquals(page.map { it.name }.sortedWith(String.CASE_INSENSITIVE_ORDER), page.map { it.name })
        // filteredTotal counts all 113 matches even though only the first 100 are visible.
        waitFor(vm.filteredTotal) { it == 113 }
        // One loadMore is enough to show all 113, and the name sort puts "Night Stream" and "Zebra
        // Run" last.
        vm.loadMore()
        val all = waitFor(vm.visibleVod) { it.size == 113 }
        assertEquals(listOf("Night Stream", "Zebra Run"), all.takeLast(2).map { it.name })

        vm.switchSection(Section.SERIES)
        waitFor(vm.state) { s -> s.categories.any { it.category_id == "20" } }
        vm.selectCategory("20")
        waitFor(vm.visibleSeries) { l -> l.map { it.name } == listOf("Cold Files", "Ocean Tales") }
    }

    @Test
    fun aFavouriteIsKeptPerPlaylist() {
        val vm = newVm()
        vm.toggleLiveFavorite(LiveStream(101, "Ocean News"))
        waitFor(vm.favoriteLiveIds) { it == setOf(101) }
        // Saving another account changes the playlist key; favourites are stored per key, so the
        // set empties and comes back when demo is saved again.
        runBlocking { session.save(server, "trial", "trial") }
        waitFor(vm.favoriteLiveIds) { it.isEmpty() }
        runBlocking { session.save(server, "demo", "demo") }
        waitFor(vm.favoriteLiveIds) { it == setOf(101) }
        vm.toggleLiveFavorite(LiveStream(101, "Ocean News"))
        waitFor(vm.favoriteLiveIds) { it.isEmpty() }
    }

    @Test
    fun searchFindsEveryKindOnceIndexedMoreGrowsAGroupAndASecondViewModelReusesTheIndex() {
        val vm = newVm()
        vm.switchSection(Section.SEARCH)
        vm.prepareGlobalSearch()
        // The query has surrounding spaces and an accent, yet the expected hits are all spelled
        // "Ocean", so both are expected to be ignored.
        vm.updateGlobalSearch("  Océan ")
        val found = waitFor(vm.globalSearch) {
            !it.loading && !it.indexing && it.notice == null && it.movies.isNotEmpty() && it.series.isNotEmpty()
        }
        assertEquals(listOf("Ocean Deep"), found.movies.map { it.name })
        assertEquals(listOf("Ocean Tales"), found.series.map { it.name })
        // TV hits stop at 30 with more left: the 35 generated "Ocean Extra" channels plus the
        // catalogue's own "Ocean News" make 36.
        assertEquals(30 to true, found.tv.size to found.tvHasMore)
        vm.loadMoreGlobalSearchResults()
        // Loading more raises the limit to 60, which covers all 36 and clears tvHasMore.
        waitFor(vm.globalSearch) { it.tv.size == 36 && !it.tvHasMore && it.resultLimit == 60 }

        // The playlist key of the demo account names the index rows and meta entry to inspect.
        val key = Account(server, "demo", "demo").playlistKey
        val builtAt = runBlocking { db.searchIndexDao().meta(key)!!.built_at }
        // With the stub gone, the second view model can only answer from the persisted index, and
        // an unchanged built_at shows that the index was not rebuilt.
        provider.close() // a reused index needs no catalogue
        val second = newVm()
        second.updateGlobalSearch("ocean deep")
        waitFor(second.globalSearch) { !it.loading && it.movies.map { m -> m.name } == listOf("Ocean Deep") }
        assertEquals(builtAt, runBlocking { db.searchIndexDao().meta(key)!!.built_at })
    }

    @Test
    fun catalogueFailureOfflineOpensDownloadsOnlyWhenOneIsComplete() {
        val vm = newVm()
        // A closed stub plus an inactive default network make the catalogue load fail with the
        // no-internet error that applies when nothing is downloaded.
        provider.close()
        shadowOf(ctx.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        vm.switchSection(Section.LIVE)
        waitFor(vm.state) { it.error == UserFacingErrors.NO_INTERNET_NO_DOWNLOADS && it.section == Section.LIVE }
        runBlocking {
            // A completed download for this playlist key is what lets the next section switch land
            // on DOWNLOADS with the error cleared.
            db.downloadDao().upsert(
                DownloadEntity(
                    download_id = "d1", playlist_key = Account(server, "demo", "demo").playlistKey, type = "movie",
                    source_id = "201", title = "Zebra Run", image = null, remote_url = "", local_path = "",
                    temp_path = "", status = DownloadStatus.COMPLETED,
                ),
            )
        }
        vm.switchSection(Section.MOVIES)
        waitFor(vm.state) { it.section == Section.DOWNLOADS && it.error == null }
    }

    @Test
    fun guideTextIsDecodedOnlyWhenItIsBase64() {
        // A provider that sends a plain title ("News": four letters, all base64 characters) beside a base64 description
        val plain = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Every path returns the same single listing with a plain title and a base64 description,
        // so the guide request hits it whatever URL the app builds.
        plain.createContext("/") { ex ->
            val body = """{"epg_listings":[{"title":"News","description":"TGF0ZSBzaG93","start_timestamp":"1700000000"}]}"""
                .toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        plain.start()
        try {
            // Points the session at this server instead of the provider stub before the view model
            // is created.
            runBlocking { session.save("http://127.0.0.1:${plain.address.port}", "demo", "demo") }
            val vm = newVm()
            vm.loadEpgForChannel(101)
            // The one listing of channel 101; the title must stay "News" while the description is
            // expected to come out as "Late show".
            val listing = waitFor(vm.epgByChannel) { 101 in it }.getValue(101).single()
            assertEquals("News" to "Late show", listing.title to listing.description)
        } finally {
            // A delay of 0 stops the server at once.
            plain.stop(0)
        }
    }
}
