package com.lanvovia.iptv.ui.home

import android.app.Application
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

class HomeViewModel(
    application: Application,
    private val repository: XtreamRepository,
    private val remoteApi: XtreamRequests = createXtreamRequests(),
    private val miniDb: IptvDatabase = IptvDatabase.get(application),
    private val playbackHistoryRepository: PlaybackHistoryRepository = PlaybackHistoryRepository(application),
    private val sessionStorage: PortalSessionStorage = PortalSessionStorage(application),
    private val backend: IptvBackend = createIptvBackend(application),
) : ViewModel() {

    /**
     * Writes items as search entries for one type and returns how many entries were written, which
     * can be fewer than the items passed in.
     */
    private suspend fun <T> persistSearchItems(
        playlistKey: String,
        type: String,
        items: List<T>,
        seen: MutableSet<Int>,
        idOf: (T) -> Int,
        toEntries: suspend (List<T>) -> List<SearchEntry>,
    ): Int {
        var written = 0
        // Works in chunks and yields before each one so other coroutines get a turn.
        items.chunked(750).forEach { chunk ->
            yield()
            // seen.add is false for ids already present, so duplicates are dropped within this
            // list and across any calls that share the same set.
            val uniqueChunk = chunk.filter { item ->
                seen.add(idOf(item))
            }
            // A chunk made only of already-seen ids skips both conversion and the write.
            if (uniqueChunk.isEmpty()) return@forEach
            // Conversion runs on the Default dispatcher, and the write then continues on the
            // caller's context.
            val entries = withContext(Dispatchers.Default) {
                toEntries(uniqueChunk)
            }
            if (entries.isNotEmpty()) {
                persistSearchEntries(playlistKey, type, entries)
                written += entries.size
            }
        }
        return written
    }

    suspend fun searchGlobalIndex(
        playlistKey: String,
        normalizedQuery: String,
        typed: String,
        limit: Int,
    ): GlobalSearchUiState = supervisorScope {
        // Queries that fail this check return an empty but searched result without touching the
        // database.
        if (!GlobalSearchIndexer.isQueryReasonable(typed)) {
            return@supervisorScope GlobalSearchUiState(searched = true)
        }

        // The four queries start together; under supervisorScope one failing does not cancel the
        // others, though its await rethrows.
        val channelsDeferred = async { miniDb.dataDao().searchChannels(playlistKey, normalizedQuery, limit) }
        val moviesDeferred = async { miniDb.dataDao().searchMovies(playlistKey, normalizedQuery, limit) }
        val seriesDeferred = async { miniDb.dataDao().searchSeries(playlistKey, normalizedQuery, limit) }
        val epgDeferred = async { miniDb.dataDao().searchEpg(playlistKey, normalizedQuery, limit, System.currentTimeMillis()) }

        var channels = channelsDeferred.await().map { entity ->
            ChannelItem(
                id = entity.id,
                name = entity.name,
                logo = entity.logo.takeIf { it.isNotBlank() },
                categoryId = 0,
            )
        }
        val movies = moviesDeferred.await().map { entity ->
            VodItem(
                id = entity.id,
                title = entity.displayTitle(),
                cover = entity.cover.takeIf { it.isNotBlank() },
                plot = entity.plot,
                rating = entity.category.takeIf { entity.subtitle.isBlank() }.orEmpty(),
            )
        }.let { localMovies ->
            val liveHits = GlobalSearchIndexer.searchMoviesLive(miniDb.provider().getVodItems(), typed, limit)
            // Live hits come first, so on a shared id the live item is kept over the stored one.
            if (liveHits.isNotEmpty()) (liveHits + localMovies).distinctBy { it.id }.take(limit) else localMovies
        }
        val series = seriesDeferred.await().map { entity ->
            SerieItem(
                id = entity.id,
                title = entity.displayTitle(),
                cover = entity.cover.takeIf { it.isNotBlank() },
                plot = null,
            )
        }.let { localSeries ->
            val liveHits = GlobalSearchIndexer.searchSeriesTitleLive(miniDb.provider().getSeries(), typed, limit)
            if (liveHits.isNotEmpty()) (liveHits + localSeries).distinctBy { it.id }.take(limit) else localSeries
        }
        val epg = epgDeferred.await().map { entity ->
            EpgHit(
                channelId = entity.channelId,
                channelName = entity.channelName,
                title = entity.title,
                description = entity.plot,
                startMillis = entity.startAt,
                endMillis = entity.endAt,
            )
        }

        // Live channel search runs only when the stored index found no channels.
        channels = channels.ifEmpty {
            GlobalSearchIndexer.searchChannelsLive(miniDb.provider().getChannels(), typed, limit)
        }.take(limit)

        GlobalSearchUiState(
            searched = true,
            channels = channels.take(limit),
            movies = movies.take(limit),
            series = series.take(limit),
            epg = epg.take(limit),
        )
    }

}
