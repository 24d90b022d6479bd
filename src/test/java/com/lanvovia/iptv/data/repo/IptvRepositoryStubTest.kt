/*
 * Starts the provider stub on a free port, builds the Room database, session store and
 * IptvRepository the way the app does, and checks login outcomes and catalogue parsing against the
 * stub's data. authenticate takes the server as an argument, while the catalogue calls read the
 * line saved in the session, so the catalogue test saves demo/demo first. All fields are created
 * per test instance, so each test gets its own stub, and tearDown closes the stub and the
 * database.
 */
package com.lanvovia.iptv.data.repo

import com.lanvovia.iptv.data.security.CredentialCrypto
import com.lanvovia.iptv.di.AppModule
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.IptvProviderStub

/** IptvRepository, built as the app builds it, against the provider stand-in in stubs/. */
@RunWith(RobolectricTestRunner::class)
class IptvRepositoryStubTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Port 0 lets the stub pick a free port.
     */
    private val provider = IptvProviderStub.start(0, Path.of("stubs/data"))
    private val server = "http://127.0.0.1:${provider.port()}"
    private val db = AppModule.provideDb(ctx)
    private val session = SessionRepository(ctx, CredentialCrypto(ctx))
    private val repo = IptvRepository(session, db)

    @After
    fun tearDown() {
        provider.close()
        db.close()
    }

    /**
     * Returns null when login succeeds and the XtreamException's message when it is refused. Any
     * other exception escapes and fails the test.
     */
    private fun refusal(user: String, pass: String, at: String = server): String? = runBlocking {
        try {
            repo.authenticate(at, user, pass)
            null
        } catch (e: XtreamException) {
            e.message
        }
    }

    @Test
    fun authenticateAcceptsAnActiveLineAndRefusesOthersWithTheAppsMessages() = runBlocking {
        val ui = repo.authenticate(server, "demo", "demo")
        // The active demo line reports auth 1 and status "Active".
        assertEquals(1, ui.auth)
        assertEquals("Active", ui.status)
        // expired by status, and by an exp_date in the past while the status still says Active
        assertEquals(UserFacingErrors.PLAYLIST_EXPIRED, refusal("old", "old"))
        assertEquals(UserFacingErrors.PLAYLIST_EXPIRED, refusal("lapsed", "lapsed"))
        assertEquals(UserFacingErrors.INVALID_LOGIN, refusal("demo", "wrong"))
        // nothing listens on port 1
        assertEquals(UserFacingErrors.PROVIDER_UNREACHABLE, refusal("demo", "demo", "http://127.0.0.1:1"))
    }

    @Test
    fun catalogueOfTheStoredLineParsesIncludingBothEpisodeShapes() = runBlocking {
        // Every catalogue call below uses this saved line rather than an explicit server.
        session.save(server, "demo", "demo")
        assertEquals(listOf("News", "Sports", "Music"), repo.liveCategories().map { it.category_name })
        // Category "1" yields only that category's three channels.
        assertEquals(listOf(101, 102, 103), repo.liveStreams("1").map { it.stream_id })
        assertEquals(listOf("10", "11"), repo.vodCategories().map { it.category_id })
        val movies = repo.vodStreams()
        assertEquals(6, movies.size)
        assertEquals("mkv" to "8.1", movies.first { it.stream_id == 202 }.let { it.container_extension to it.rating })
        val vod = repo.vodInfo(202)
        assertEquals("Ocean Deep", vod.info?.name)
        // A missing backdrop is parsed as an empty list, not as null.
        assertEquals(emptyList<String>(), vod.info?.backdrop_path)
        assertEquals(202 to "mkv", vod.movie_data?.let { it.stream_id to it.container_extension })
        assertEquals(listOf("Drama", "Kids"), repo.seriesCategories().map { it.category_name })
        assertEquals(listOf(301, 303), repo.series("20").map { it.series_id })

        // episodes keyed by season, in the server's order
        val keyed = repo.seriesInfo(301)
        assertEquals("Ocean Tales", keyed.info?.name)
        // Three seasons are declared, matching the three episode keys below.
        assertEquals(3, keyed.seasons?.size)
        assertEquals(
            mapOf("2" to listOf("30201", "30202"), "10" to listOf("31001"), "1" to listOf("30101", "30102")),
            keyed.episodes?.mapValues { (_, eps) -> eps.map { it.id } },
        )
        // Keys keep the server's order. Sorting them as text would give "1", "10", "2", and
        // sorting them as numbers would give "1", "2", "10".
        assertEquals(listOf("2", "10", "1"), keyed.episodes?.keys?.toList())
        assertEquals("mkv", keyed.episodes?.get("2")?.get(1)?.container_extension)

        // episodes as one array, grouped by their own season; backdrop_path as a blank string
        val array = repo.seriesInfo(302)
        assertEquals(emptyList<String>(), array.info?.backdrop_path)
        assertEquals(
            mapOf("1" to listOf("32101", "32102"), "2" to listOf("32201")),
            array.episodes?.mapValues { (_, eps) -> eps.map { it.id } },
        )
        // Within a season, episodes keep their own episode_num order.
        assertEquals(listOf(1, 2), array.episodes?.get("1")?.map { it.episode_num })
    }
}
