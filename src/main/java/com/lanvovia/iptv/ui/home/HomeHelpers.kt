package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.db.SearchIndexEntity
import com.lanvovia.iptv.data.db.SearchIndexMetaEntity
import com.lanvovia.iptv.data.db.SearchIndexStatus
import com.lanvovia.iptv.data.db.SearchIndexTokenEntity
import com.lanvovia.iptv.data.model.LiveStream
import com.lanvovia.iptv.data.model.SeriesItem
import com.lanvovia.iptv.data.model.VodStream
import com.lanvovia.iptv.data.repo.playlistStorageKey
import java.text.Normalizer
import java.util.Locale

// Helpers of HomeViewModel: search-key normalisation shared by the index writer and reader,
// index row mappers, list filters and sorts.

private val MARKS = Regex("\\p{Mn}+")
private val NON_WORD = Regex("[^\\p{L}\\p{N}]+")

/** Lower case, accents stripped, every run of other characters one space: "Ça-va!" → "ca va". */
internal fun searchKey(text: String): String =
    NON_WORD.replace(MARKS.replace(Normalizer.normalize(text, Normalizer.Form.NFD), "").lowercase(Locale.ROOT), " ").trim()

/** The words of a normalised key, each once. */
internal fun searchTokens(key: String): List<String> = key.split(' ').filter { it.isNotEmpty() }.distinct()

/** Exclusive upper bound of the strings that start with [prefix]: "ab" → "ac". */
internal fun tokenPrefixEnd(prefix: String): String =
    if (prefix.isEmpty()) "\uFFFF" else prefix.dropLast(1) + (prefix.last() + 1)

/** The DAO wraps this in '%…%' without an ESCAPE clause, so LIKE wildcards are left out. */
internal fun likeContainsPattern(text: String): String = text.filter { it != '%' && it != '_' }

/** A row matches when its key holds the whole query or every query word. */
internal fun matchesSearchQuery(searchKey: String, normalizedQuery: String, tokens: List<String>): Boolean =
    normalizedQuery in searchKey || tokens.all { it in searchKey }

/** A playlist id that is safe in logs: a short hash, never the server or user. */
internal fun playlistLogKey(playlistKey: String?): String =
    playlistKey?.let { playlistStorageKey(it).take(12) } ?: "none"

internal fun allSectionsUnavailable(meta: SearchIndexMetaEntity): Boolean =
    listOf(meta.live_status, meta.movie_status, meta.series_status).all { it == SearchIndexStatus.UNAVAILABLE }

/** Text for results of an index that is still building or misses part of the catalogue. */
internal fun partialNotice(index: GlobalSearchIndex): String? = when {
    !index.complete -> "Search index is still being built. Results may be incomplete."
    listOf(index.liveStatus, index.movieStatus, index.seriesStatus).any { it != SearchIndexStatus.COMPLETE } ->
        "Part of the catalogue could not be indexed. Results may be incomplete."
    else -> null
}

/** Keeps the [limit] most recently added entries. */
internal fun <K, V> Map<K, V>.capRecent(limit: Int): Map<K, V> =
    if (size <= limit) this else entries.drop(size - limit).associate { it.key to it.value }

internal fun toSearchEntry(row: SearchIndexEntity): SearchEntry =
    SearchEntry(row.search_key, SearchUiItem(row.type, row.item_id, row.name, row.image, row.category_id, row.container_extension))

internal fun List<SearchEntry>.toEntities(playlistKey: String, type: String, updatedAtMs: Long): List<SearchIndexEntity> =
    map {
        SearchIndexEntity(
            playlistKey, type, it.item.id, it.item.name, it.key, it.item.image,
            it.item.categoryId, it.item.containerExtension, updatedAtMs,
        )
    }

internal fun List<SearchEntry>.toTokenEntities(playlistKey: String, type: String): List<SearchIndexTokenEntity> =
    flatMap { entry -> searchTokens(entry.key).map { SearchIndexTokenEntity(playlistKey, type, it, entry.item.id) } }

internal fun List<LiveStream>.toLiveSearchEntries(): List<SearchEntry> =
    map { SearchEntry(searchKey(it.name), SearchUiItem("live", it.stream_id, it.name, it.stream_icon, it.category_id)) }

internal fun List<VodStream>.toMovieSearchEntries(): List<SearchEntry> =
    map {
        SearchEntry(
            searchKey(it.name),
            SearchUiItem("movie", it.stream_id, it.name, it.stream_icon, it.category_id, it.container_extension),
        )
    }

internal fun List<SeriesItem>.toSeriesSearchEntries(): List<SearchEntry> =
    map { SearchEntry(searchKey(it.name), SearchUiItem("series", it.series_id, it.name, it.cover, it.category_id)) }

/** Keeps the order; a blank query keeps everything. */
internal fun <T> applyTextFilter(list: List<T>, search: String, name: (T) -> String): List<T> {
    val query = search.trim()
    return if (query.isEmpty()) list else list.filter { name(it).contains(query, ignoreCase = true) }
}

/** Date added and rating: newest and highest first; name: A to Z. */
internal fun sortVod(list: List<VodStream>, sort: SortMode): List<VodStream> = when (sort) {
    SortMode.ADDED -> list.sortedByDescending { it.added?.trim()?.toLongOrNull() ?: 0L }
    SortMode.NAME -> list.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
    SortMode.RATING -> list.sortedByDescending { it.rating?.trim()?.toDoubleOrNull() ?: 0.0 }
}

internal fun sortSeries(list: List<SeriesItem>, sort: SortMode): List<SeriesItem> = when (sort) {
    SortMode.ADDED -> list.sortedByDescending { it.last_modified?.trim()?.toLongOrNull() ?: 0L }
    SortMode.NAME -> list.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
    SortMode.RATING -> list.sortedByDescending { it.rating?.trim()?.toDoubleOrNull() ?: 0.0 }
}

/** The series twin of [filterVodItems]. */
internal suspend fun filterSeriesItems(req: HomeViewModel.ListReq<SeriesItem>): List<SeriesItem> = req.seriesListItems()
