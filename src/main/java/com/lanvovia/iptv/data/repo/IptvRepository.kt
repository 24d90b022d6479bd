/*
 * Wraps an Xtream-style player API: it authenticates users, fetches categories, streams, details
 * and short EPG listings, and builds playback URLs. A private helper builds a Retrofit client for
 * a server URL and keeps only the most recent one, and every fetch goes through it. Most fetches
 * read the stored account from the session and fail with XtreamException when nobody is logged in.
 * Overloads that take a server, user and password skip the session. Network work runs on the IO
 * dispatcher, and failures in authentication and series calls are wrapped into XtreamException.
 */
package com.lanvovia.iptv.data.repo

import android.util.Log
import com.lanvovia.iptv.data.api.FlexibleEpisodesAdapterFactory
import com.lanvovia.iptv.data.api.FlexibleStringListAdapter
import com.lanvovia.iptv.data.api.XtreamApi
import com.lanvovia.iptv.data.db.AppDatabase
import com.lanvovia.iptv.data.model.Category
import com.lanvovia.iptv.data.model.EpgListing
import com.lanvovia.iptv.data.model.LiveStream
import com.lanvovia.iptv.data.model.SeriesInfoResponse
import com.lanvovia.iptv.data.model.SeriesItem
import com.lanvovia.iptv.data.model.UserInfo
import com.lanvovia.iptv.data.model.VodInfoResponse
import com.lanvovia.iptv.data.model.VodStream
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

@Singleton
class IptvRepository @Inject constructor(
    private val session: SessionRepository,
    private val db: AppDatabase,
) {
    /**
     * Holds only the client for the most recently used server, paired with that server string.
     * Asking for a different server builds a new client and replaces this pair. Volatile makes the
     * replaced pair visible to other threads.
     */
    @Volatile private var cached: Pair<String, XtreamApi>? = null

    /**
     * Returns the cached client on an exact string match with the server. Otherwise it builds
     * Moshi, OkHttp and Retrofit afresh and caches the result.
     */
    private fun api(server: String): XtreamApi {
        cached?.let { if (it.first == server) return it.second }
        // Moshi consults adapters in the order they are added. The two flexible adapters therefore
        // take precedence, and KotlinJsonAdapterFactory comes last as the general fallback for
        // Kotlin classes.
        val moshi = Moshi.Builder()
            .add(FlexibleStringListAdapter())
            .add(FlexibleEpisodesAdapterFactory())
            .add(KotlinJsonAdapterFactory())
            .build()
        val ok = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(40, TimeUnit.SECONDS)
            .build()
        // Retrofit rejects a base URL that does not end in "/", so one is always appended.
        val r = Retrofit.Builder()
            .baseUrl(server.trimEnd(*charArrayOf()) + "/")
            .client(ok)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(XtreamApi::class.java)
        cached = server to r
        return r
    }

    /**
     * Takes the first value the account flow emits. A null value means nobody is logged in, so
     * every caller fails here before any network request is made.
     */
    private suspend fun acct(): Account =
        session.account.first() ?: throw XtreamException("Not logged in")

    // ===== Auth (returns user_info) =====
    suspend fun authenticate(server: String, user: String, pass: String): UserInfo = withContext(Dispatchers.IO) {
        // The username and password are URL-encoded before they go into the query, so characters
        // such as "&" or spaces cannot split or break the parameters.
        try {
            val a = api(server)
            val r = a.authenticate(
                "${server.trimEnd(*charArrayOf())}/player_api.php?username=${URLEncoder.encode(user, "UTF-8")}" +
                    "&password=${URLEncoder.encode(pass, "UTF-8")}"
            )
            val ui = r.user_info ?: throw XtreamException("Empty response")
            // The status is matched case-insensitively. A missing status becomes empty and so
            // never counts as expired.
            val status = (ui.status ?: "").lowercase()
            // exp_date is read as epoch seconds and converted to milliseconds, e.g. "1700000000"
            // becomes 1700000000000. A missing or non-numeric value gives null and skips the date
            // check, and a value of 0 or less is also ignored.
            val expiresAt = ui.exp_date?.toLongOrNull()?.times(1000L)
            // Expiry is checked before auth, so an expired account gets the expiry message even
            // when auth is not 1.
            if (status.contains("expired") || (expiresAt != null && expiresAt > 0 && expiresAt < System.currentTimeMillis())) {
                throw XtreamException("Your playlist has expired. Please contact your provider.")
            }
            if (ui.auth != 1) {
                throw XtreamException("Invalid playlist login. Please check your server, username, or password.")
            }
            ui
        } catch (e: XtreamException) {
            throw e
        } catch (e: Exception) {
            throw XtreamException(UserFacingErrors.auth(e), e)
        }
    }

    // ===== Categories =====
    suspend fun liveCategories(): List<Category> = withContext(Dispatchers.IO) {
        acct().let {
            val list = api(it.server).getLiveCategories(it.username, it.password)
            Log.d("Categories", "server received type=live count=${list.size}")
            list
        }
    }
    /** Uses the given credentials instead of the stored account. */
    suspend fun liveCategories(server: String, user: String, pass: String): List<Category> = withContext(Dispatchers.IO) {
        val list = api(server).getLiveCategories(user, pass)
        Log.d("Categories", "server received type=live count=${list.size}")
        list
    }
    suspend fun liveStreams(categoryId: String? = null): List<LiveStream> = withContext(Dispatchers.IO) {
        acct().let { api(it.server).getLiveStreams(it.username, it.password, categoryId = categoryId) }
    }
    suspend fun liveStreams(server: String, user: String, pass: String, categoryId: String? = null): List<LiveStream> =
        withContext(Dispatchers.IO) {
            api(server).getLiveStreams(user, pass, categoryId = categoryId)
        }

    suspend fun vodCategories(): List<Category> = withContext(Dispatchers.IO) {
        acct().let {
            val list = api(it.server).getVodCategories(it.username, it.password)
            Log.d("Categories", "server received type=movies count=${list.size}")
            list
        }
    }
    suspend fun vodCategories(server: String, user: String, pass: String): List<Category> = withContext(Dispatchers.IO) {
        val list = api(server).getVodCategories(user, pass)
        Log.d("Categories", "server received type=movies count=${list.size}")
        list
    }
    suspend fun vodStreams(categoryId: String? = null): List<VodStream> = withContext(Dispatchers.IO) {
        acct().let { api(it.server).getVodStreams(it.username, it.password, categoryId = categoryId) }
    }
    suspend fun vodStreams(server: String, user: String, pass: String, categoryId: String? = null): List<VodStream> =
        withContext(Dispatchers.IO) {
            api(server).getVodStreams(user, pass, categoryId = categoryId)
        }
    suspend fun vodInfo(id: Int): VodInfoResponse = withContext(Dispatchers.IO) {
        acct().let { api(it.server).getVodInfo(it.username, it.password, id) }
    }

    suspend fun seriesCategories(): List<Category> = withContext(Dispatchers.IO) {
        acct().let {
            val list = api(it.server).getSeriesCategories(it.username, it.password)
            Log.d("Categories", "server received type=series count=${list.size}")
            list
        }
    }
    suspend fun seriesCategories(server: String, user: String, pass: String): List<Category> = withContext(Dispatchers.IO) {
        val list = api(server).getSeriesCategories(user, pass)
        Log.d("Categories", "server received type=series count=${list.size}")
        list
    }
    suspend fun series(categoryId: String? = null): List<SeriesItem> = withContext(Dispatchers.IO) {
        // acct() is called outside the try block, so a "Not logged in" error propagates as it is
        // rather than being reworded.
        val a = acct()
        // Any exception is logged and rethrown as XtreamException with the original as its cause.
        // The message passes through LogRedactor both in the log and in the exception text.
        try {
            api(a.server).getSeries(a.username, a.password, categoryId = categoryId)
        } catch (e: Exception) {
            android.util.Log.e("Series", "get_series parse failed: ${LogRedactor.message(e.message ?: "unknown")}")
            throw XtreamException(
                "Failed to parse series list: ${LogRedactor.message(e.message ?: "unknown")}", e,
            )
        }
    }
    suspend fun series(server: String, user: String, pass: String, categoryId: String? = null): List<SeriesItem> =
        withContext(Dispatchers.IO) {
            try {
                api(server).getSeries(user, pass, categoryId = categoryId)
            } catch (e: Exception) {
                android.util.Log.e("Series", "get_series parse failed: ${LogRedactor.message(e.message ?: "unknown")}")
                throw XtreamException(
                    "Failed to parse series list: ${LogRedactor.message(e.message ?: "unknown")}", e,
                )
            }
        }
    suspend fun seriesInfo(id: Int): SeriesInfoResponse = withContext(Dispatchers.IO) {
        val a = acct()
        android.util.Log.d("Series", "GET get_series_info server=${LogRedactor.server(a.server)} series_id=$id")
        val res = try {
            api(a.server).getSeriesInfo(a.username, a.password, id)
        } catch (e: Exception) {
            android.util.Log.e("Series", "get_series_info failed for series_id=$id: ${LogRedactor.message(e.message ?: "unknown")}")
            throw XtreamException(
                "Failed to load series details (id=$id): ${LogRedactor.message(e.message ?: "unknown")}", e,
            )
        }
        // These counts are used only for logging. A missing map counts as 0; for example, episodes
        // {"1": three items, "2": two items} give episode_count=5.
        val seasons = res.seasons?.size ?: 0
        val epSeasons = res.episodes?.keys?.toList()
        val epCount = res.episodes?.values?.sumOf { it.size } ?: 0
        android.util.Log.d("Series", "parsed series_id=$id seasons=$seasons episodes_seasons=$epSeasons episode_count=$epCount")
        res
    }

    /**
     * Fetches four listings unless told otherwise. A response with null listings yields an empty
     * list.
     */
    suspend fun shortEpg(streamId: Int, limit: Int = 4): List<EpgListing> = withContext(Dispatchers.IO) {
        acct().let {
            api(it.server).getShortEpg(it.username, it.password, streamId, limit).listings.orEmpty()
        }
    }
    suspend fun shortEpg(server: String, user: String, pass: String, streamId: Int, limit: Int = 4): List<EpgListing> =
        withContext(Dispatchers.IO) {
            api(server).getShortEpg(user, pass, streamId, limit).listings.orEmpty()
        }

    // ===== Stream URL builders =====
    suspend fun liveUrl(streamId: Int, m3u8: Boolean = true): String {
        val a = acct()
        val ext = if (m3u8) "" else ""
        return "${a.server.trimEnd(*charArrayOf())}/live/${a.username}/${a.password}/$streamId.$ext"
    }
    suspend fun movieUrl(streamId: Int, ext: String = ""): String {
        val a = acct()
        // Strips one leading dot and lowercases the extension, so ".MKV" becomes "mkv".
        val clean = ext.removePrefix(".").lowercase().ifBlank { "" }
        return "${a.server.trimEnd(*charArrayOf())}/movie/${a.username}/${a.password}/$streamId.$clean"
    }
    /**
     * Takes a String episode id, unlike the Int ids used elsewhere. It follows the same path
     * layout under "series".
     */
    suspend fun seriesEpisodeUrl(episodeId: String, ext: String = ""): String {
        val a = acct()
        val clean = ext.removePrefix(".").lowercase().ifBlank { "" }
        return "${a.server.trimEnd(*charArrayOf())}/series/${a.username}/${a.password}/$episodeId.$clean"
    }
}
