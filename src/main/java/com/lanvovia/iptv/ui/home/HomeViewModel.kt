package com.lanvovia.iptv.ui.home

import android.content.Context
import androidx.lifecycle.ViewModel
import com.lanvovia.iptv.data.db.DownloadDao
import com.lanvovia.iptv.data.db.FavoriteDao
import com.lanvovia.iptv.data.db.SearchIndexDao
import com.lanvovia.iptv.data.model.EpgListing
import com.lanvovia.iptv.data.model.LiveStream
import com.lanvovia.iptv.data.model.SeriesItem
import com.lanvovia.iptv.data.model.VodStream
import com.lanvovia.iptv.data.repo.Account
import com.lanvovia.iptv.data.repo.EpgRepository
import com.lanvovia.iptv.data.repo.IptvRepository
import com.lanvovia.iptv.data.repo.SessionRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Semaphore

/**
 * Almost every field is lateinit, so reading one before it is assigned throws
 * UninitializedPropertyAccessException.
 */
class HomeViewModel : ViewModel() {
    private lateinit var repo: IptvRepository
    private lateinit var epgRepo: EpgRepository
    private lateinit var session: SessionRepository
    private lateinit var favorites: FavoriteDao
    private lateinit var searchIndexDao: SearchIndexDao
    private lateinit var downloadDao: DownloadDao

    private lateinit var _state: MutableStateFlow<HomeUiState>
    /**
     * The getter reads _state on every access, so collecting before _state is assigned throws as
     * well.
     */
    val state: StateFlow<HomeUiState> get() = _state

    private lateinit var _globalSearch: MutableStateFlow<GlobalSearchUiState>
    val globalSearch: StateFlow<GlobalSearchUiState> get() = _globalSearch

    private var activeSearchPlaylistKey: String? = null

    /**
     * LinkedHashMap keeps keys in insertion order unless it is built with access order.
     */
    private lateinit var globalSearchIndexes: LinkedHashMap<String, GlobalSearchIndex>

    /**
     * Read-only Map type, so changes mean assigning a new map rather than editing this one in
     * place.
     */
    private lateinit var globalSearchIndexJobs: Map<String, Job>

    private var globalSearchJob: Job? = null

    private var globalSearchRunId = 0L

    private lateinit var appContext: Context

    private var lowMemoryMode: Boolean = false

    /**
     * These limits stay zero until assigned, so any code reading them must run after setup.
     */
    private var categoryCacheLimit: Int = 0
    private var epgCacheLimit: Int = 0
    private var epgFetchConcurrency: Int = 0

    private var pageSize: Int = 0
    private var initialLimit: Int = 0

    // Cached global search results.
    private val globalSearchResultCache = object : LinkedHashMap<String, List<GlobalSearchHit>>() {}

    private lateinit var account: StateFlow<Account?>

    private lateinit var favoriteLiveIds: StateFlow<Set<Int>>
    private lateinit var favoriteLiveChannels: StateFlow<List<LiveStream>>
    private lateinit var favoriteMovieIds: StateFlow<Set<Int>>
    private lateinit var favoriteSeriesIds: StateFlow<Set<Int>>

    private lateinit var _visibleLimit: MutableStateFlow<Int>

    /**
     * Read-only view of _visibleLimit; only this class can write the value.
     */
    private lateinit var visibleLimit: StateFlow<Int>

    private lateinit var searchDebounced: StateFlow<String>

    private lateinit var visibleLive: StateFlow<List<LiveStream>>
    private lateinit var visibleVod: StateFlow<List<VodStream>>
    private lateinit var visibleSeries: StateFlow<List<SeriesItem>>

    private lateinit var filteredTotal: StateFlow<Int>

    // Pre-aggregated per-category counts.
    private lateinit var categoryCounts: StateFlow<Map<String, Int>>

    // Last section the user was on outside of search.
    private var lastNonSearchSection: Section? = null

    // ── On-demand category caches ──────────────────────────────────────────
    private lateinit var _vodByCategory: MutableStateFlow<Map<String, List<VodStream>>>
    /**
     * Read-only view of _vodByCategory.
     */
    private lateinit var vodByCategory: StateFlow<Map<String, List<VodStream>>>
    private lateinit var _seriesByCategory: MutableStateFlow<Map<String, List<SeriesItem>>>
    /**
     * Read-only view of _seriesByCategory.
     */
    private lateinit var seriesByCategory: StateFlow<Map<String, List<SeriesItem>>>
    // Categories with a fetch already in flight, to avoid duplicate requests.
    private lateinit var vodFetching: MutableSet<String>
    private lateinit var seriesFetching: MutableSet<String>
    // ── EPG cache per channel ───────────────────────────────────────────────
    private lateinit var _epgByChannel: MutableStateFlow<Map<Int, List<EpgListing>>>
    /**
     * Read-only view of _epgByChannel.
     */
    private lateinit var epgByChannel: StateFlow<Map<Int, List<EpgListing>>>
    // Channels with an EPG fetch already in flight, and a gate on concurrent fetches.
    private lateinit var epgFetching: MutableSet<Int>
    /**
     * A kotlinx Semaphore needs at least one permit at construction, and its permit count can't
     * change afterwards.
     */
    private lateinit var epgFetchSemaphore: Semaphore

    private lateinit var _liveViewMode: MutableStateFlow<LiveViewMode>

    /**
     * Read-only view of _liveViewMode.
     */
    private lateinit var liveViewMode: StateFlow<LiveViewMode>


}
