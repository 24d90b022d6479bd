/*
 * Drives the series detail screen: it reads a series id and URL-encoded name from the navigation
 * arguments, fetches the series info and favorite status, and publishes everything through one
 * StateFlow of SeriesDetailUiState. Once the main load succeeds, it builds recommendations from up
 * to three categories, and those lists are kept in a small cache shared by every instance. It also
 * watches the download list for this series' episodes and forwards download, pause, resume and
 * cancel requests to DownloadRepository. The playlist key read during load is kept, so
 * toggleFavorite and recommendations can skip asking the session again.
 */
package com.lanvovia.iptv.ui.series

import android.util.Log

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.lanvovia.iptv.data.db.FavoriteDao
import com.lanvovia.iptv.data.db.FavoriteEntity
import com.lanvovia.iptv.data.model.Episode
import com.lanvovia.iptv.data.model.SeriesInfo
import com.lanvovia.iptv.data.model.SeriesItem
import com.lanvovia.iptv.data.repo.DownloadRepository
import com.lanvovia.iptv.data.repo.IptvRepository
import com.lanvovia.iptv.data.repo.SessionRepository
import com.lanvovia.iptv.data.repo.UserFacingErrors
import com.lanvovia.iptv.data.repo.playlistStorageKey

import dagger.hilt.android.lifecycle.HiltViewModel

import java.net.URLDecoder

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

@HiltViewModel
class SeriesDetailViewModel @Inject constructor(
    state: SavedStateHandle,
    private val repo: IptvRepository,
    private val downloads: DownloadRepository,
    private val favorites: FavoriteDao,
    private val session: SessionRepository,
) : ViewModel() {
    private val _ui = MutableStateFlow(SeriesDetailUiState())
    val ui: StateFlow<SeriesDetailUiState> = _ui
    /**
     * A missing or non-numeric id becomes 0, which init treats as an error instead of loading.
     */
    private val seriesId: Int = state.get<String>("id")?.toIntOrNull() ?: 0
    private val seriesName: String = URLDecoder.decode(state.get<String>("name") ?: "", "UTF-8")
    private var favoritePlaylistKey: String? = null

    /**
     * The download collector starts first and lives as long as viewModelScope, so the download map
     * stays up to date even when the id is invalid or loading fails.
     */
    init {
        Log.d("Series", "Detail open: nav series_id=$seriesId name=$seriesName")
        viewModelScope.launch {
            downloads.downloads.collect { all ->
                _ui.value = _ui.value.copy(downloads = all.filter { it.type == "episode" && it.parent_id == seriesId }.associateBy { it.source_id })
            }
        }
        if (seriesId <= 0)
            _ui.value = SeriesDetailUiState(
                seriesId = seriesId,
                seriesName = seriesName,
                loading = false,
                error = "Series ID missing from selected item",
            )
        else
            load()
    }

    fun load() {
        // Copies from the current state so that downloads collected earlier are kept, and a retry
        // clears the previous error.
        _ui.value = _ui.value.copy(seriesId = seriesId, seriesName = seriesName, loading = true, error = null)
        viewModelScope.launch {
            try {
                val info = repo.seriesInfo(seriesId)
                // Season keys are compared as numbers, so "1", "2", "10" gives "1" rather than the
                // text order "1", "10", "2"; keys that are not numbers sort as 0.
                val firstSeason = info.episodes?.keys?.sortedBy { it.toIntOrNull() ?: 0 }?.firstOrNull()
                val account = session.account.first()
                favoritePlaylistKey = account?.playlistKey
                val fav = account?.playlistKey?.let { key ->
                    favorites.isFav(key, "series", seriesId)
                } ?: false
                _ui.value = _ui.value.copy(
                    loading = false,
                    info = info,
                    selectedSeason = firstSeason,
                    isFavorite = fav,
                )
                // Starts only after the main state is published; its failures never reach the
                // error field.
                loadRecommendations(info.info)
            } catch (e: Exception) {
                // Any failure from the fetch, the session or the favorites lookup ends loading and
                // shows a catalog error.
                _ui.value = _ui.value.copy(loading = false, error = UserFacingErrors.catalog(e))
            }
        }
    }

    fun selectSeason(s: String) {
        _ui.value = _ui.value.copy(selectedSeason = s)
    }

    fun toggleFavorite() {
        viewModelScope.launch {
            // Returns silently when there is no account, leaving the favorite state unchanged.
            val playlistKey = favoritePlaylistKey ?: session.account.first()?.playlistKey ?: return@launch
            favoritePlaylistKey = playlistKey
            // Reads the current state from the DAO instead of the UI flag, so toggling adds or
            // removes the right row even if the flag is stale.
            val cur = favorites.isFav(playlistKey, "series", seriesId)
            if (cur) {
                favorites.remove(playlistKey, "series", seriesId)
            } else {
                favorites.add(FavoriteEntity(playlistKey, "series", seriesId, seriesName, _ui.value.info?.info?.cover))
            }
            _ui.value = _ui.value.copy(isFavorite = !cur)
        }
    }

    fun downloadEpisode(ep: Episode?) {
        val epId = ep?.id
        // Episodes without an id cannot be tracked, because the download map is keyed by that id.
        if (epId.isNullOrBlank()) return
        val seasonNum = ep?.season?.toString() ?: ""
        val epNum = ep?.episode_num?.toString() ?: ""
        val epTitle = ep?.title ?: ""
        downloads.downloadEpisode(
            episodeId = epId,
            ext = ep?.container_extension ?: "mp4",
            title = "$seriesName S${seasonNum}E${epNum} $epTitle".trim(),
            image = ep?.info?.movie_image ?: _ui.value.info?.info?.cover,
            seriesId = seriesId,
            durationMs = ep?.info?.duration_secs?.takeIf { it > 0 }?.times(1000L),
        )
    }

    fun pauseEpisode(ep: Episode) {
        // No-op without an episode id or a tracked download.
        val d = _ui.value.downloads[ep.id ?: return] ?: return
        downloads.pause(d.download_id)
    }

    fun resumeEpisode(ep: Episode) {
        val d = _ui.value.downloads[ep.id ?: return] ?: return
        downloads.resume(d.download_id)
    }

    fun cancelEpisode(ep: Episode) {
        val d = _ui.value.downloads[ep.id ?: return] ?: return
        downloads.cancel(d.download_id)
    }

    private fun loadRecommendations(info: SeriesInfo?) {
        viewModelScope.launch {
            // Any failure in this chain leaves the recommendations empty instead of showing an
            // error.
            val recs = runCatching {
                val playlistKey = favoritePlaylistKey ?: session.account.first()?.playlistKey
                // The category list is only fetched when the series has no category id of its own.
                val categories = if (!info?.category_id.isNullOrBlank()) emptyList() else {
                    withContext(Dispatchers.IO) { repo.seriesCategories() }
                }
                val categoryIds = recommendationCategoryIds(info?.category_id, info?.genre, categories)
                val candidates = loadRecommendationCandidates(playlistKey, categoryIds)
                withContext(Dispatchers.Default) {
                    buildSeriesRecommendations(seriesId, candidates)
                }
            }.getOrDefault(emptyList())
            _ui.value = _ui.value.copy(recommendations = recs)
        }
    }

    /**
     * Goes through at most the first three categories, taking up to 360 items from each. It drops
     * the current series, removes duplicates by series_id while keeping first-seen order, and
     * stops once 360 candidates are collected.
     */
    private suspend fun loadRecommendationCandidates(
        playlistKey: String?,
        categoryIds: List<String>,
    ): List<SeriesItem> {
        if (playlistKey.isNullOrBlank() || categoryIds.isEmpty()) return emptyList()
        val candidates = linkedMapOf<Int, SeriesItem>()
        categoryIds.take(3).forEach { categoryId ->
            yield()
            // The cache is keyed by playlist and category, so switching accounts does not reuse
            // another playlist's lists.
            val cacheKey = "${playlistStorageKey(playlistKey)}:$categoryId"
            // Even reads take the lock, because get on an access-ordered LinkedHashMap reorders
            // its entries, and the cache is shared across instances.
            val items = synchronized(recommendationCategoryCache) {
                recommendationCategoryCache[cacheKey]
            } ?: withContext(Dispatchers.IO) {
                repo.series(categoryId).take(360)
            }.also { loaded ->
                synchronized(recommendationCategoryCache) {
                    recommendationCategoryCache[cacheKey] = loaded
                }
            }
            items
                .filterNot { it.series_id == seriesId }
                .forEach { item ->
                    candidates[item.series_id] = item
                    // Returns early from the whole function, skipping any remaining categories.
                    if (candidates.size >= 360) return candidates.values.toList()
                }
        }
        return candidates.values.toList()
    }

    companion object {
        // Access-ordered LRU cache of series lists, keyed by playlist and category.
        private val recommendationCategoryCache = object : LinkedHashMap<String, List<SeriesItem>>(18, 0.75f, true) {
            // After each put, a size above 18 evicts the entry touched least recently, so the
            // cache never holds more than 18 lists.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<SeriesItem>>?): Boolean =
                size > 18
        }
    }
}
