package com.lanvovia.iptv.ui.home

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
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
import com.lanvovia.iptv.util.DeviceProfile
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

@HiltViewModel
class HomeViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val repo: IptvRepository,
    private val epgRepo: EpgRepository,
    private val session: SessionRepository,
    private val favorites: FavoriteDao,
    private val searchIndexDao: SearchIndexDao,
    private val downloadDao: DownloadDao,
) : ViewModel() {

    val lowMemoryMode = DeviceProfile.isLowMemoryDevice(appContext)
    private val categoryCacheLimit = if (lowMemoryMode) 10 else 40
    private val epgCacheLimit = if (lowMemoryMode) 32 else 120
    private val epgFetchConcurrency = if (lowMemoryMode) 2 else 4
    private val pageSize = if (lowMemoryMode) 24 else 50
    /**
     * Low-memory devices start with one page (24 items); others start with two pages (100 items).
     */
    private val initialLimit = if (lowMemoryMode) pageSize else pageSize * 2

    private val _state = MutableStateFlow(HomeUiState())
    /**
     * Exposed as the read-only type only. Writes go through the private mutable flow.
     */
    val state: StateFlow<HomeUiState> = _state

    /** Global search state, kept separate from category browse. */
    private val _globalSearch = MutableStateFlow(GlobalSearchUiState())
    val globalSearch: StateFlow<GlobalSearchUiState> = _globalSearch.asStateFlow()

    private val globalSearchIndexes = LinkedHashMap<String, GlobalSearchIndex>()
    private val globalSearchIndexJobs = mutableMapOf<String, Job>()

    /** Most recently used global search results, bounded by the category cache limit. */
    private val globalSearchResultCache =
        object : LinkedHashMap<String, GlobalSearchUiState>(16, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, GlobalSearchUiState>?): Boolean =
                size > categoryCacheLimit
        }

    /**
     * Stays null until the session emits. The upstream keeps running for 5 s after the last
     * collector leaves, so a quick resubscribe does not restart it.
     */
    val account: StateFlow<Account?> = session.account.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5_000), null,
    )

    /**
     * flatMapLatest drops the previous account's query when the account changes. With no account,
     * the set is empty.
     */
    val favoriteLiveIds: StateFlow<Set<Int>> =
        account.flatMapLatest { acc -> if (acc == null) flowOf(emptyList()) else favorites.liveIds(acc.id) }
            .map { it.toSet() }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptySet())

    /** Favorite live channels of the current account. */
    val favoriteLiveChannels: StateFlow<List<LiveStream>> =
        account.flatMapLatest { acc -> if (acc == null) flowOf(emptyList()) else favorites.liveChannels(acc.id) }
            .map { rows -> rows.map { it.toLiveStream() } }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val favoriteMovieIds: StateFlow<Set<Int>> =
        account.flatMapLatest { acc -> if (acc == null) flowOf(emptyList()) else favorites.movieIds(acc.id) }
            .map { it.toSet() }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptySet())

    val favoriteSeriesIds: StateFlow<Set<Int>> =
        account.flatMapLatest { acc -> if (acc == null) flowOf(emptyList()) else favorites.seriesIds(acc.id) }
            .map { it.toSet() }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptySet())

    // ── Paged retrieval — only render what's visible ───────────────────

    private val _visibleLimit = MutableStateFlow(initialLimit)
    private val visibleLimit = _visibleLimit.asStateFlow()

    /** Search text, debounced by 400 ms. */
    @OptIn(FlowPreview::class)
    private val searchDebounced =
        _state.map { it.search }.distinctUntilChanged().debounce(400)
            .stateIn(viewModelScope, SharingStarted.Eagerly, "") // seed initial state

    /** Reset pagination whenever what's shown changes (section, category, favorites, search). */
    init {
        viewModelScope.launch {
            // Any change to the section, category, favorites toggle or debounced query shrinks the
            // visible window back to a single page.
            combine(
                _state.map { Triple(it.section, it.selectedCategoryId, it.favoritesOnly) }.distinctUntilChanged(),
                searchDebounced,
            ) { key, query -> key to query }
                .collect { _visibleLimit.value = pageSize }
        }

        // Log a memory snapshot every minute.
        viewModelScope.launch {
            // The loop ends when the view model scope is cancelled. The delay itself is also
            // cancellable.
            while (isActive) {
                delay(60_000)
                val rt = Runtime.getRuntime()
                // Bytes are converted to whole MiB by integer division, so 201,326,592 used bytes
                // log as 192.
                val usedMb = (rt.totalMemory() - rt.freeMemory()) / 1024 / 1024
                val maxMb = rt.maxMemory() / 1024 / 1024
                val s = _state.value
                Log.d(
                    "Memory",
                    "heap=${usedMb}/${maxMb}MB section=${s.section.id} live=${s.live.size} " +
                        "vod=${s.vod.size} series=${s.series.size} limit=${_visibleLimit.value} " +
                        "lowMemory=$lowMemoryMode memClass=${DeviceProfile.memoryClassMb(appContext)}MB",
                )
            }
        }
    }

    /** Reset the derived and paged UI caches whenever the signed-in account changes. */
    init {
        viewModelScope.launch {
            // Only a change of account id resets state. Re-emitting the same account leaves paging
            // and caches untouched.
            account.map { it?.id }.distinctUntilChanged().collect { accountId ->
                _visibleLimit.value = initialLimit
                _liveViewMode.value = LiveViewMode.CHANNELS
                // A new account's browsing always starts from the live section.
                lastNonSearchSection = Section.LIVE
                _globalSearch.value = GlobalSearchUiState()
                _vodByCategory.value = emptyMap()
                _seriesByCategory.value = emptyMap()
                vodFetching.clear()
                seriesFetching.clear()
                _epgByChannel.value = emptyMap()
                epgFetching.clear()
                globalSearchIndexes.clear()
                // Cancel pending index builds before clearing the job map, so no build started for
                // the previous account keeps running.
                globalSearchIndexJobs.values.forEach { it.cancel() }
                globalSearchIndexJobs.clear()
                globalSearchResultCache.clear()
                // A null account restores every default. Otherwise, section and toggles are kept,
                // and only the query, the category and the loaded lists are cleared.
                _state.update { current ->
                    if (accountId == null) {
                        HomeUiState()
                    } else {
                        current.copy(
                            search = "",
                            selectedCategoryId = null,
                            live = emptyList(),
                            vod = emptyList(),
                            series = emptyList(),
                        )
                    }
                }
            }
        }
    }

    /** Visible page of live channels. */
    private val visibleLive: StateFlow<List<LiveStream>> = combine(
        _state.map { Triple(it.section, it.selectedCategoryId, it.favoritesOnly) }.distinctUntilChanged(),
        searchDebounced,
        _visibleLimit,
    ) { _, query, limit -> query to limit }
        .mapLatest { (query, limit) ->
            val s = _state.value
            // Favorites and the item lists are read as snapshots here. Only a change to the
            // section, category, favorites-only key, debounced query or limit reruns this mapping.
            val favs = favoriteLiveIds.value
            s.live.asSequence()
                .filter { !s.favoritesOnly || it.streamId in favs }
                .filter { s.selectedCategoryId == null || it.categoryId == s.selectedCategoryId }
                .filter { query.isBlank() || it.name.contains(query, ignoreCase = true) }
                .take(limit)
                .toList()
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Visible page of VOD, deduplicated by stream id. */
    private val visibleVod: StateFlow<List<VodStream>> = combine(
        _state.map { Triple(it.section, it.selectedCategoryId, it.favoritesOnly) }.distinctUntilChanged(),
        searchDebounced,
        _state.map { it.xxxVisible }.distinctUntilChanged(),
        _visibleLimit,
    ) { _, query, visibleXxx, limit -> Triple(query, visibleXxx, limit) }
        .mapLatest { (query, visibleXxx, limit) ->
            val s = _state.value
            val favs = favoriteMovieIds.value
            // Filters run before deduplication and the page cut. The first item with a given
            // stream id wins, and exactly `limit` distinct matches are kept when that many exist.
            s.vod.asSequence()
                .filter { visibleXxx || it.categoryId !in s.xxxCategoryIds }
                .filter { !s.favoritesOnly || it.streamId in favs }
                .filter { s.selectedCategoryId == null || it.categoryId == s.selectedCategoryId }
                .filter { query.isBlank() || it.name.contains(query, ignoreCase = true) }
                .distinctBy { it.streamId }
                .take(limit)
                .toList()
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Visible page of series, deduplicated by series id. */
    private val visibleSeries: StateFlow<List<SeriesItem>> = combine(
        _state.map { Triple(it.section, it.selectedCategoryId, it.favoritesOnly) }.distinctUntilChanged(),
        searchDebounced,
        _state.map { it.xxxVisible }.distinctUntilChanged(),
        _visibleLimit,
    ) { _, query, visibleXxx, limit -> Triple(query, visibleXxx, limit) }
        .mapLatest { (query, visibleXxx, limit) ->
            val s = _state.value
            val favs = favoriteSeriesIds.value
            s.series.asSequence()
                .filter { visibleXxx || it.categoryId !in s.xxxCategoryIds }
                .filter { !s.favoritesOnly || it.seriesId in favs }
                .filter { s.selectedCategoryId == null || it.categoryId == s.selectedCategoryId }
                .filter { query.isBlank() || it.name.contains(query, ignoreCase = true) }
                .distinctBy { it.seriesId }
                .take(limit)
                .toList()
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Total number of matches in the current section, used for "load more". */
    private val filteredTotal: StateFlow<Int> = combine(
        _state.map { it.section }.distinctUntilChanged(),
        _state.map { it.selectedCategoryId }.distinctUntilChanged(),
        searchDebounced,
        _state.map { it.favoritesOnly }.distinctUntilChanged(),
        _state.map { it.xxxOnly }.distinctUntilChanged(),
    ) { section, _, query, _, _ -> section to query }
        .mapLatest { (section, query) ->
            val s = _state.value
            // The total counts matches by category and query only. Sections other than live, VOD
            // and series report 0.
            val matches = { name: String -> query.isBlank() || name.contains(query, ignoreCase = true) }
            when (section) {
                Section.LIVE -> s.live.count {
                    (s.selectedCategoryId == null || it.categoryId == s.selectedCategoryId) && matches(it.name)
                }
                Section.VOD -> s.vod.count {
                    (s.selectedCategoryId == null || it.categoryId == s.selectedCategoryId) && matches(it.name)
                }
                Section.SERIES -> s.series.count {
                    (s.selectedCategoryId == null || it.categoryId == s.selectedCategoryId) && matches(it.name)
                }
                else -> 0
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    /** Item counts per section. */
    val categoryCounts: StateFlow<Map<String, Int>> =
        _state.map { Triple(it.live.size, it.vod.size, it.series.size) }.distinctUntilChanged()
            .mapLatest { (live, vod, series) ->
                mapOf(
                    "live" to live,
                    "movies" to vod,
                    "shows" to series,
                )
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    private var lastNonSearchSection = Section.LIVE

    private val _vodByCategory = MutableStateFlow<Map<String, List<VodStream>>>(emptyMap())
    val vodByCategory: StateFlow<Map<String, List<VodStream>>> = _vodByCategory.asStateFlow()

    private val _seriesByCategory = MutableStateFlow<Map<String, List<SeriesItem>>>(emptyMap())
    val seriesByCategory: StateFlow<Map<String, List<SeriesItem>>> = _seriesByCategory.asStateFlow()

    /**
     * Category ids with a fetch in flight. The set is cleared on an account change, together with
     * the cached maps.
     */
    private val vodFetching = mutableSetOf<String>()
    private val seriesFetching = mutableSetOf<String>()

    private val _epgByChannel = MutableStateFlow<Map<Int, List<EpgListing>>>(emptyMap())
    val epgByChannel: StateFlow<Map<Int, List<EpgListing>>> = _epgByChannel.asStateFlow()

    /**
     * Channel ids whose EPG is currently being fetched. The set is cleared on an account change.
     */
    private val epgFetching = mutableSetOf<Int>()
    /**
     * This caps how many EPG requests run at once: 2 on low-memory devices, 4 otherwise.
     */
    private val epgFetchSemaphore = Semaphore(epgFetchConcurrency)

    private val _liveViewMode = MutableStateFlow(LiveViewMode.CHANNELS)
    val liveViewMode: StateFlow<LiveViewMode> = _liveViewMode.asStateFlow()
}
