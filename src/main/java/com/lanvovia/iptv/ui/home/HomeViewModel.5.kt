package com.lanvovia.iptv.ui.home

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvovia.iptv.data.model.EpgListing
import com.lanvovia.iptv.data.model.LiveStream
import com.lanvovia.iptv.data.model.SeriesItem
import com.lanvovia.iptv.data.model.VodStream
import com.lanvovia.iptv.data.repo.EpgRepository
import com.lanvovia.iptv.data.repo.IptvRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class HomeViewModel(
    val repo: IptvRepository,
    private val epgRepo: EpgRepository,
) : ViewModel() {
    private val categoryCacheLimit = 6
    private val epgCacheLimit = 12
    private val _state = MutableStateFlow(HomeUiState())
    private val _vodByCategory = MutableStateFlow<Map<String, List<VodStream>>>(emptyMap())
    private val _seriesByCategory = MutableStateFlow<Map<String, List<SeriesItem>>>(emptyMap())
    private val vodFetching = mutableSetOf<String>()
    private val seriesFetching = mutableSetOf<String>()
    private val _epgByChannel = MutableStateFlow<Map<Int, List<EpgListing>>>(emptyMap())
    private val epgFetching = mutableSetOf<Int>()
    /**
     * Allows at most two EPG requests to run at the same time.
     */
    private val epgFetchSemaphore = Semaphore(2)

    fun loadEpgForChannel(streamId: Int) {
        // The in-flight set stops a second fetch for a channel whose first request has not
        // finished yet.
        if (_epgByChannel.value.containsKey(streamId) || streamId in epgFetching) return
        epgFetching.add(streamId)
        viewModelScope.launch {
            try {
                // Only the network call holds a permit; the cache update runs after release.
                val epg = epgFetchSemaphore.withPermit {
                    epgRepo.shortEpg(streamId, 12)
                }
                // The map is read again after the suspension, so entries stored by other fetches
                // that finished meanwhile are kept.
                val updated = _epgByChannel.value + (streamId to epg)
                _epgByChannel.value = updated.capRecent(epgCacheLimit)
            } catch (_: Exception) {
            } finally {
                // Runs on success, failure and cancellation, so the channel can be fetched again
                // later.
                epgFetching.remove(streamId)
            }
        }
    }

    fun loadVodCategory(categoryId: String) {
        if (_vodByCategory.value.containsKey(categoryId) || categoryId in vodFetching) return
        vodFetching.add(categoryId)
        viewModelScope.launch {
            try {
                val vod = repo.vodStreams(categoryId)
                val updated = _vodByCategory.value + (categoryId to vod)
                _vodByCategory.value = updated.capRecent(categoryCacheLimit)
                logLazyCategoryLoaded(Section.MOVIES, categoryId, vod.size)
            } catch (_: Exception) {
                // A failed load is cached as an empty list, so later calls return early and do not
                // retry it. The failed EPG path stores nothing, so EPG is retried.
                val updated = _vodByCategory.value + (categoryId to emptyList())
                _vodByCategory.value = updated.capRecent(categoryCacheLimit)
                logLazyCategoryLoaded(Section.MOVIES, categoryId, 0)
            } finally {
                vodFetching.remove(categoryId)
            }
        }
    }

    fun loadSeriesCategory(categoryId: String) {
        if (_seriesByCategory.value.containsKey(categoryId) || categoryId in seriesFetching) return
        seriesFetching.add(categoryId)
        viewModelScope.launch {
            try {
                val series = repo.series(categoryId)
                val updated = _seriesByCategory.value + (categoryId to series)
                _seriesByCategory.value = updated.capRecent(categoryCacheLimit)
                logLazyCategoryLoaded(Section.SERIES, categoryId, series.size)
            } catch (_: Exception) {
                val updated = _seriesByCategory.value + (categoryId to emptyList())
                _seriesByCategory.value = updated.capRecent(categoryCacheLimit)
                logLazyCategoryLoaded(Section.SERIES, categoryId, 0)
            } finally {
                seriesFetching.remove(categoryId)
            }
        }
    }

    private fun logLazyCategoryLoaded(section: Section, categoryId: String, count: Int) {
        // The name is only for the log; unknown ids fall back to "Unknown".
        val name = _state.value.categories.firstOrNull { it.category_id == categoryId }?.category_name
            ?: "Unknown"
        Log.d(
            "Categories",
            "stored category section=${section.id} id=$categoryId name=$name count=$count",
        )
    }

    private var previewJob: Job? = null

    fun previewLive(channel: LiveStream) {
        // Cancelling the previous job keeps a slower earlier response from overwriting previewEpg
        // for the newly selected channel.
        previewJob?.cancel()
        // The old channel's listings are cleared at once, so they are not shown under the new
        // selection while its EPG loads.
        _state.value = _state.value.copy(selectedLive = channel, previewEpg = emptyList())
        previewJob = viewModelScope.launch {
            try {
                val epg = epgRepo.shortEpg(channel.stream_id, 6)
                _state.value = _state.value.copy(previewEpg = epg)
            } catch (_: Exception) {
            }
        }
    }
}
