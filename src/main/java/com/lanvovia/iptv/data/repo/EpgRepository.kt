/*
 * Fetches short program guides for a stream, normalizes them, and caches them in a local table
 * keyed by playlist key and stream id. Each call first reads the cached row. If that row was
 * refreshed within four hours, it is returned with no network call. Otherwise the upstream
 * repository is asked, titles and descriptions are base64-decoded, start and end become
 * epoch-second strings, and entries with neither a title nor a start are dropped. The list is then
 * stored as JSON and the cache is told to delete rows older than seven days. Any exception during
 * the fetch or store falls back to the cached row, stale or not.
 */
package com.lanvovia.iptv.data.repo

import android.util.Base64
import com.lanvovia.iptv.data.db.EpgCacheDao
import com.lanvovia.iptv.data.db.EpgCacheEntity
import com.lanvovia.iptv.data.model.EpgListing
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

@Singleton
class EpgRepository @Inject constructor(
    private val upstream: IptvRepository,
    private val session: SessionRepository,
    private val cache: EpgCacheDao,
) {
    /**
     * The adapter converts the listing list to and from the JSON column, and
     * KotlinJsonAdapterFactory lets Moshi build the Kotlin class adapter by reflection.
     */
    private val adapter = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()
        .adapter<List<EpgListing>>(Types.newParameterizedType(List::class.java, EpgListing::class.java))

    suspend fun shortEpg(streamId: Int, limit: Int = 12): List<EpgListing> = withContext(Dispatchers.IO) {
        // This throws before the try block, so a missing account is not covered by the cached
        // fallback below.
        val account = session.account.first() ?: throw XtreamException("Not logged in")
        val playlistKey = account.playlistKey
        val cached = cache.get(playlistKey, streamId)
        val isFresh = cached != null && System.currentTimeMillis() - cached.refreshed_at <= FRESH_MS
        if (isFresh) {
            // The cached list may have been stored by a call with a different limit, so it is
            // trimmed again here.
            return@withContext readCached(cached).take(limit)
        }

        try {
            val listings = upstream.shortEpg(streamId, limit).map(::normalizeListing).filter { listing ->
                !listing.title.isNullOrBlank() || !listing.start.isNullOrBlank()
            }
            cache.put(
                EpgCacheEntity(
                    playlist_key = playlistKey,
                    stream_id = streamId,
                    listings_json = adapter.toJson(listings),
                    refreshed_at = System.currentTimeMillis(),
                ),
            )
            cache.deleteOlderThan(playlistKey, System.currentTimeMillis() - RETAIN_MS)
            listings
        } catch (_: Exception) {
            // Fall back to whatever is cached, even if stale.
            cached?.let { readCached(it).take(limit) } ?: emptyList()
        }
    }

    private fun readCached(item: EpgCacheEntity): List<EpgListing> {
        return runCatching { adapter.fromJson(item.listings_json).orEmpty() }
            .getOrDefault(emptyList())
    }

    private fun normalizeListing(item: EpgListing): EpgListing {
        return item.copy(
            title = decodeBase64Maybe(item.title),
            description = decodeBase64Maybe(item.description),
            start = normalizeTime(item.start, item.start_timestamp),
            end = normalizeTime(item.end, item.stop_timestamp),
        )
    }

    /**
     * The numeric timestamp field wins, then a numeric raw value, then three date patterns in
     * order, and text that matches none is returned unchanged.
     */
    private fun normalizeTime(raw: String?, timestamp: String?): String? {
        timestamp?.trim()?.toLongOrNull()?.let { return normalizeEpochSeconds(it).toString() }
        val value = raw?.trim()?.takeIf { it.isNotBlank() } ?: return null
        value.toLongOrNull()?.let { return normalizeEpochSeconds(it).toString() }
        for (pattern in listOf("yyyy-MM-dd HH:mm:ss Z", "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd HH:mm:ss")) {
            val parsed = runCatching {
                SimpleDateFormat(pattern, Locale.US).apply {
                    isLenient = false
                    // Patterns without an offset letter are read in the device's time zone.
                    if ('Z' !in pattern && 'X' !in pattern) timeZone = TimeZone.getDefault()
                }.parse(value)?.time
            }.getOrNull()
            if (parsed != null) return (parsed / 1_000L).toString()
        }
        return value
    }

    // Values too large for epoch seconds are treated as milliseconds.
    private fun normalizeEpochSeconds(value: Long): Long {
        // For example, 1700000000000 becomes 1700000000, while 1700000000 passes through as
        // seconds.
        return if (value > 9_999_999_999L) value / 1_000L else value
    }

    // Decodes base64 text unless the decoded result contains control characters or bytes that are
    // not UTF-8.
    private fun decodeBase64Maybe(raw: String?): String? {
        // Decoding is only tried on strings shaped like padded base64 with a length that is a
        // multiple of four, and anything else is returned as is.
        if (raw.isNullOrBlank() || raw.length < 4 || raw.length % 4 != 0 || !BASE64_PATTERN.matches(raw)) return raw
        return runCatching {
            val decoded = String(Base64.decode(raw, Base64.DEFAULT), Charsets.UTF_8)
            // Tab, newline and carriage return are allowed, and U+FFFD appears where bytes were
            // not valid UTF-8.
            val hasControlCharacter = decoded.any { it.code in 0..8 || it.code in 11..12 || it.code in 14..31 || it == '\uFFFD' }
            if (hasControlCharacter) raw else decoded
        }.getOrDefault(raw)
    }

    companion object {
        private const val FRESH_MS = 4 * 60 * 60 * 1_000L
        private const val RETAIN_MS = 7 * 24 * 60 * 60 * 1_000L
        private val BASE64_PATTERN = Regex("^[A-Za-z0-9+/]+={0,2}$")
    }
}
