/*
 * Drives the home screen: it holds one UI state flow for the current section, categories and
 * lists, derives paged and filtered views from it, and runs a separate global search over a
 * persisted per-playlist index. Browsing flows from switchSection or selectCategory into
 * loadCategories and loadStreams, which read the section and category from _state and write rows
 * back into it. Movie and series categories and per-channel EPG are fetched on demand into capped
 * maps, with in-flight sets to avoid duplicate requests. Global search builds its index in three
 * passes (live, movies, series) and uses a run id to drop stale results. A change of account id
 * resets every cache and job.
 */
package com.lanvovia.iptv.ui.home

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import coil.Coil
import com.lanvovia.iptv.data.db.DownloadDao
import com.lanvovia.iptv.data.db.FavoriteDao
import com.lanvovia.iptv.data.db.FavoriteEntity
import com.lanvovia.iptv.data.db.SearchIndexDao
import com.lanvovia.iptv.data.db.SearchIndexEntity
import com.lanvovia.iptv.data.model.Category
import com.lanvovia.iptv.data.model.EpgListing
import com.lanvovia.iptv.data.model.LiveStream
import com.lanvovia.iptv.data.model.SeriesItem
import com.lanvovia.iptv.data.model.VodStream
import com.lanvovia.iptv.data.repo.Account
import com.lanvovia.iptv.data.repo.EpgRepository
import com.lanvovia.iptv.data.repo.IptvRepository
import com.lanvovia.iptv.data.repo.SessionRepository
import com.lanvovia.iptv.data.repo.UserFacingErrors
import com.lanvovia.iptv.ui.player.LiveMiniGuideChannel
import com.lanvovia.iptv.ui.player.LiveMiniGuideContext
import com.lanvovia.iptv.ui.player.LivePlayerMiniGuideContextStore
import com.lanvovia.iptv.util.DeviceProfile
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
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
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield

/**
 * Every coroutine here is launched on viewModelScope, which runs on the main thread by default.
 * The plain maps and sets below are read and written there, apart from the code inside withContext
 * blocks.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@HiltViewModel
class HomeViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    internal val repo: IptvRepository,
    private val epgRepo: EpgRepository,
    private val session: SessionRepository,
    internal val favorites: FavoriteDao,
    internal val searchIndexDao: SearchIndexDao,
    internal val downloadDao: DownloadDao,
) : ViewModel() {
    /**
     * Holds the global-search typing debounce and how long a persisted search index stays valid
     * before it is rebuilt.
     */
    private companion object {
        private const val searchDebounceMs = 300L
        /**
         * Three days in milliseconds: 3 × 24 × 60 × 60 × 1000 = 259,200,000.
         * loadPersistedGlobalSearchIndex treats any older meta row as a cache miss.
         */
        val SEARCH_INDEX_FRESH_MS = 3L * 24L * 60L * 60L * 1000L
    }

    /**
     * Read once at construction. It picks the cache caps, fetch concurrency and page sizes below,
     * turns on cache clearing in switchSection and selectCategory, and disables search-index
     * prewarming.
     */
    val lowMemoryMode = DeviceProfile.isLowMemoryDevice(appContext)
    private val categoryCacheLimit = if (lowMemoryMode) 10 else 40
    private val epgCacheLimit = if (lowMemoryMode) 32 else 120
    private val epgFetchConcurrency = if (lowMemoryMode) 2 else 4
    private val pageSize = if (lowMemoryMode) 24 else 50
    /**
     * The first window is one page on low-memory devices and two pages otherwise: 24 or 100 rows.
     * loadMore then grows it by 24 or 50 at a time.
     */
    private val initialLimit = if (lowMemoryMode) pageSize else pageSize * 2

    /**
     * The single source of truth for section, categories, the live/vod/series lists, search text,
     * sort, loading, error and preview. Most derived flows below read it through small flow
     * wrappers.
     */
    private val _state = MutableStateFlow(HomeUiState())
    val state: StateFlow<HomeUiState> = _state

    /** Global search state, kept separate from category browse. */
    internal val _globalSearch = MutableStateFlow(GlobalSearchUiState())
    val globalSearch: StateFlow<GlobalSearchUiState> = _globalSearch.asStateFlow()

    /**
     * Holds only the status of each playlist's index (complete flag and per-kind status); the
     * indexed rows live in searchIndexDao. Insertion order matters because
     * rememberGlobalSearchIndex evicts from the front.
     */
    internal val globalSearchIndexes = LinkedHashMap<String, GlobalSearchIndex>()
    /**
     * Holds at most one build job per playlist key. The job's completion handler removes the entry
     * only while it still maps to that same job.
     */
    private val globalSearchIndexJobs = mutableMapOf<String, Job>()

    /**
     * Build failures and index refreshes publish to the search UI only when this matches the
     * playlist they concern.
     */
    internal var activeSearchPlaylistKey: String? = null

    internal var globalSearchJob: Job? = null

    /**
     * Increased whenever a search is started, cut short or cleared. Asynchronous search work
     * captures the value first and drops its result if the counter has moved on since.
     */
    internal var globalSearchRunId = 0L

    // Cached global search results.
    internal val globalSearchResultCache = GlobalSearchResultCache(this)

    /**
     * Stays null until the session emits. The upstream keeps running for 5 s after the last
     * collector leaves, so a quick resubscribe does not restart it.
     */
    // Active account
    val account: StateFlow<Account?> = session.account.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5_000), null,
    )

    // Favorite IDs as a Set<Int> per type
    val favoriteLiveIds: StateFlow<Set<Int>> =
        FavoriteStreamIdsFlow(favoritesFlowLive())
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptySet())

    /** Favorite live channels of the current account. */
    val favoriteLiveChannels: StateFlow<List<LiveStream>> =
        FavoritesToLiveStreamsFlow(favoritesFlowLiveChannels())
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * With no collector, reading .value gives the last shared set or the empty initial set; the
     * toggle methods do not depend on these sets.
     */
    val favoriteMovieIds: StateFlow<Set<Int>> =
        FavoriteStreamIdsFlow(favoritesFlowMovie())
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptySet())

    val favoriteSeriesIds: StateFlow<Set<Int>> =
        FavoriteStreamIdsFlow(favoritesFlowSeries())
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptySet())

    // ── Paged retrieval — only render what's visible ───────────────────

    // Incremental pagination: show at most visibleLimit items
    private val _visibleLimit = MutableStateFlow(initialLimit)
    /**
     * loadMore grows this window. It is reset by the pagination collector below when section,
     * category, sort or debounced query change, and by the account reset.
     */
    val visibleLimit = _visibleLimit.asStateFlow()

    /** Search text, debounced by 400 ms. */
    @OptIn(FlowPreview::class)
    private val searchDebounced =
        SearchQueryFlow(_state).distinctUntilChanged().debounce(400)
            .stateIn(viewModelScope, SharingStarted.Eagerly, "") // seed initial state

    /** Reset pagination whenever what's shown changes (section, category, sort, search). */
    init {
        // Property initialisers and init blocks run in textual order, so searchDebounced must be
        // declared above this block. Moving this init above it would make combine read an
        // uninitialised field.
        viewModelScope.launch {
            // Any change to the section, category, sort or debounced query shrinks the visible
            // window back to its first load.
            combine(
                HomeStateSectionSortFlow(_state).distinctUntilChanged(),
                searchDebounced,
                SectionSortChangeSignal(),
            ).collect(ResetPaginationCollector(this@HomeViewModel))
        }

        // Log a memory snapshot every minute.
        viewModelScope.launch {
            // Every minute, logs used and maximum heap and the sizes of the held lists. Bytes
            // become MB by integer division, so 268,435,456 used bytes log as 256. The loop ends
            // when viewModelScope is cancelled.
            while (isActive) {
                delay(60_000)
                val rt = Runtime.getRuntime()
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

    /** Visible page of live channels. */
    val visibleLive: StateFlow<List<LiveStream>> = combine(
        _state.liveItems.distinctUntilChanged(),
        searchDebounced,
        _visibleLimit,
    ) { list, query, limit -> liveListRequest(list, query, limit) }
        .mapLatest { it.liveListItems() }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Recomputed whenever the movie list, debounced query, sort or window changes. mapLatest
     * cancels an unfinished loadVisibleVod as soon as a newer request arrives.
     */
    val visibleVod: StateFlow<List<VodStream>> = combine(
        _state.vodItems.distinctUntilChanged(),
        searchDebounced,
        _state.sortMode().distinctUntilChanged(),
        _visibleLimit,
    ) { list, query, sort, limit -> makeVodRequest(list, query, sort, limit) }
        .mapLatest { loadVisibleVod(it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Series counterpart of visibleVod, with the same inputs and mapLatest cancellation.
     */
    val visibleSeries: StateFlow<List<SeriesItem>> = combine(
        _state.seriesItems.distinctUntilChanged(),
        searchDebounced,
        _state.sortMode().distinctUntilChanged(),
        _visibleLimit,
    ) { list, query, sort, limit -> seriesListRequest(list, query, sort, limit) }
        .mapLatest { loadVisibleSeries(it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Total number of matches in the current section, used for "load more". */
    val filteredTotal: StateFlow<Int> = combine(
        SectionCountsFlow(_state).distinctUntilChanged(),
        SeriesCountFlow(_state).distinctUntilChanged(),
        searchDebounced,
        LiveAndVodFlow(_state).distinctUntilChanged(),
        _state.seriesItems.distinctUntilChanged(),
    ) { counts, seriesCount, query, liveAndVod, series -> makeTotalReq(counts, seriesCount, query, liveAndVod, series) }
        .mapLatest { matchingTotal(it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    // Pre-aggregated per-category counts.
    val categoryCounts: StateFlow<Map<String, Int>> =
        HomeUiStateTripleFlow(_state).distinctUntilChanged()
            .mapLatest { categoryCounts(it) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    // Last section the user was on outside of search.
    private var lastNonSearchSection = Section.LIVE

    // ── On-demand category caches ──────────────────────────────────────────
    private val _vodByCategory = MutableStateFlow<Map<String, List<VodStream>>>(emptyMap())
    /**
     * Maps a category id to its fetched movies. The map is filled by loadVodCategory and trimmed
     * on section, category and account changes.
     */
    val vodByCategory: StateFlow<Map<String, List<VodStream>>> = _vodByCategory.asStateFlow()

    private val _seriesByCategory = MutableStateFlow<Map<String, List<SeriesItem>>>(emptyMap())
    /**
     * Maps a category id to its fetched series, kept the same way as vodByCategory.
     */
    val seriesByCategory: StateFlow<Map<String, List<SeriesItem>>> = _seriesByCategory.asStateFlow()

    /**
     * Holds the category ids whose fetch is in flight. The load functions add to it before
     * launching and remove in finally, so a second call during a fetch returns at once.
     */
    private val vodFetching = mutableSetOf<String>()
    private val seriesFetching = mutableSetOf<String>()

    // ── EPG cache per channel ───────────────────────────────────────────────
    private val _epgByChannel = MutableStateFlow<Map<Int, List<EpgListing>>>(emptyMap())
    /**
     * Maps a stream id to its short EPG listing. Only successful fetches are stored here, so a
     * failed channel can be requested again.
     */
    val epgByChannel: StateFlow<Map<Int, List<EpgListing>>> = _epgByChannel.asStateFlow()

    /**
     * Holds the stream ids whose EPG request is running. It serves the same duplicate guard as
     * vodFetching.
     */
    private val epgFetching = mutableSetOf<Int>()
    /**
     * This caps how many EPG requests run at once: 2 on low-memory devices, 4 otherwise.
     * A kotlinx Semaphore needs at least one permit at construction, and its permit count can't
     * change afterwards.
     */
    private val epgFetchSemaphore = Semaphore(epgFetchConcurrency)

    /**
     * Defaults to the channel list and is forced back to it on every account change.
     */
    private val _liveViewMode = MutableStateFlow(LiveViewMode.CHANNELS)
    val liveViewMode: StateFlow<LiveViewMode> = _liveViewMode.asStateFlow()

    /** Reset the derived and paged UI caches whenever the signed-in account changes. */
    init {
        // Keys on the account id only, so a changed account object with the same id does not reset
        // anything. The stateIn seed null is emitted first, so this also resets _state to defaults
        // once at startup.
        viewModelScope.launch {
            account.map { it?.id }.distinctUntilChanged().collect { accountId ->
                _visibleLimit.value = initialLimit
                _liveViewMode.value = LiveViewMode.CHANNELS
                lastNonSearchSection = Section.LIVE
                _globalSearch.value = GlobalSearchUiState()
                _vodByCategory.value = emptyMap()
                _seriesByCategory.value = emptyMap()
                vodFetching.clear()
                seriesFetching.clear()
                _epgByChannel.value = emptyMap()
                epgFetching.clear()
                globalSearchIndexes.clear()
                // Build jobs are cancelled before the map is cleared. Their completion handlers
                // then find no entry and leave the map untouched.
                globalSearchIndexJobs.values.forEach { it.cancel() }
                globalSearchIndexJobs.clear()
                globalSearchResultCache.clear()
                // Signing out (null id) gives a fresh HomeUiState. Switching to another account
                // keeps section and sort but drops search, category and all three lists.
                _state.update { current ->
                    if (accountId == null) {
                        HomeUiState()
                    } else {
                        current.copy(
                            search = "",
                            activeCategoryId = null,
                            live = emptyList(),
                            vod = emptyList(),
                            series = emptyList(),
                        )
                    }
                }
            }
        }
    }

    /** Follow the active playlist for search: a new playlist drops the running search and other results. */
    init {
        viewModelScope.launch {
            PlaylistKeyFlow(account).collect(SearchPlaylistKeyCollector(this@HomeViewModel))
        }
    }

    /**
     * Has no upper bound. Each call adds one page, for example 100 → 150 → 200 rows.
     */
    fun loadMore() { _visibleLimit.value += pageSize }
    internal fun resetPagination() { _visibleLimit.value = initialLimit }

    /**
     * The order matters: remember where search was entered from, cancel any global search unless
     * entering search, rewrite the state for the new section, free caches, then start loading.
     * Both loaders read the section from _state, so the copy must come first.
     */
    fun switchSection(s: Section) {
        val previous = _state.value.section
        // Entering search from LIVE stores LIVE. Entering from HOME, or again from SEARCH, keeps
        // the earlier value, so exitSearch returns to the last real catalogue section.
        if (s == Section.SEARCH && previous != Section.SEARCH && previous != Section.HOME) {
            lastNonSearchSection = previous
        }
        // Passing false cancels and blanks the search UI but keeps the index statuses and result
        // cache for a later search.
        if (s != Section.SEARCH) clearGlobalSearch(false)
        _state.value = _state.value.copy(
            section = s, error = null,
            activeCategoryId = null,
            // Lists the new section does not need are cleared at once.
            live   = if (s == Section.LIVE)   _state.value.live   else emptyList(),
            vod    = if (s == Section.MOVIES) _state.value.vod    else emptyList(),
            series = if (s == Section.SERIES) _state.value.series else emptyList(),
            search = "",
        )
        // Low-memory devices drop all three on-demand caches, the search result cache and Coil's
        // memory cache. runCatching keeps a failure in the image loader from breaking navigation.
        if (lowMemoryMode) {
            // Aggressive low-memory mode: a switch to another section at once frees the catalogue,
            // search and rendered-image memory of the other content.
            _vodByCategory.value = emptyMap()
            _seriesByCategory.value = emptyMap()
            _epgByChannel.value = emptyMap()
            globalSearchResultCache.clear()
            runCatching { Coil.imageLoader(appContext).memoryCache?.clear() }
        } else {
            // The cache that belongs to the target section is kept and the others are dropped. EPG
            // survives only for LIVE; any non-catalogue section drops all three.
            when (s) {
                Section.LIVE    -> { _vodByCategory.value = emptyMap(); _seriesByCategory.value = emptyMap() }
                Section.MOVIES  -> { _seriesByCategory.value = emptyMap(); _epgByChannel.value = emptyMap() }
                Section.SERIES  -> { _vodByCategory.value = emptyMap(); _epgByChannel.value = emptyMap() }
                else            -> { _vodByCategory.value = emptyMap(); _seriesByCategory.value = emptyMap(); _epgByChannel.value = emptyMap() }
            }
        }
        // Both are fire-and-forget. For LIVE, loadStreams first publishes an empty list because
        // the category was just nulled; loadCategories then selects the first live category, which
        // calls loadStreams again with a real id.
        loadCategories()
        loadStreams()
    }
    fun exitSearch() = switchSection(lastNonSearchSection)
    /**
     * Does nothing on low-memory devices or before an account is available.
     */
    fun prepareGlobalSearch() = prewarmGlobalSearchIndex()
    /**
     * Sets the category and reloads that section's rows. On low-memory devices it also trims
     * caches to what the new category needs and clears Coil's memory cache.
     */
    fun selectCategory(id: String?) {
val st = _state.value
val selected = st.categories.firstOrNull { it.category_id == id }
Log.d("Categories", "selected section=${st.section.id} id=${id ?: "all"} name=${selected?.category_name ?: "All"} count=${selectedCategoryCount(st.section, id)}")
        _state.value = _state.value.copy(activeCategoryId = id)
        if (lowMemoryMode) {
            when (st.section) {
                Section.LIVE -> _epgByChannel.value = emptyMap()
                // Keeps at most the entry for the new category. With id null no string key
                // matches, so the map empties.
                Section.MOVIES -> _vodByCategory.value = _vodByCategory.value.filterKeys { it == id }
                Section.SERIES -> _seriesByCategory.value = _seriesByCategory.value.filterKeys { it == id }
                else -> Unit
            }
            runCatching { Coil.imageLoader(appContext).memoryCache?.clear() }
        }
        loadStreams()
    }
    /**
     * Stores the raw text. Filtering reacts only after searchDebounced has seen no change for 400
     * ms.
     */
    fun search(q: String) {
        _state.value = _state.value.copy(search = q)
    }
    fun setSort(s: SortMode) { _state.value = _state.value.copy(sort = s) }


    /**
     * Stored under type "live" with the channel's stream_id, name and icon for the current
     * playlist.
     */
    fun toggleLiveFavorite(channel: LiveStream) {
        toggleFavorite(
            type = "live",
            id = channel.stream_id,
            title = channel.name,
            icon = channel.stream_icon,
        )
    }

    /**
     * Hands the player a snapshot taken now: the channels to page through, the current EPG map and
     * the favourite ids. Later changes do not reach it. An empty or null sourceChannels falls back
     * to the live list in state.
     */
    fun prepareLiveMiniGuide(currentStreamId: Int, sourceChannels: List<LiveStream>? = null) {
        val baseChannels = sourceChannels
            ?.takeIf { it.isNotEmpty() }
            ?: _state.value.live
        // Looks for the current channel in the source list, then the live list, then favourites.
        // If none has it, the fallback entry is named "Live channel" with no logo.
        val current = baseChannels.firstOrNull { it.stream_id == currentStreamId }
            ?: _state.value.live.firstOrNull { it.stream_id == currentStreamId }
            ?: favoriteLiveChannels.value.firstOrNull { it.stream_id == currentStreamId }

        LivePlayerMiniGuideContextStore.put(
            LiveMiniGuideContext(
                playlistKey = account.value?.playlistKey,
                currentStreamId = currentStreamId,
                sourceChannels = baseChannels,
                epgByChannel = _epgByChannel.value,
                favoriteIds = favoriteLiveIds.value,
                fallbackChannel = LiveMiniGuideChannel(
                    streamId = currentStreamId,
                    name = current?.name ?: "Live channel",
                    logo = current?.stream_icon,
                    isFavorite = currentStreamId in favoriteLiveIds.value,
                ),
            ),
        )
    }
    fun toggleMovieFavorite(movie: VodStream) {
        toggleFavorite("movie", movie.stream_id, movie.name, movie.stream_icon)
    }
    fun toggleSeriesFavorite(item: SeriesItem) {
        toggleFavorite("series", item.series_id, item.name, item.cover)
    }

    /**
     * Ignores types other than live, movie and series. If no account is cached it waits for the
     * session's first value. A missing account throws inside try, so every failure reaches onError
     * with one message.
     */
    fun toggleSearchFavorite(item: SearchUiItem, onError: (String) -> Unit) {
        if (item.type != "series" && item.type != "live" && item.type != "movie") return
        viewModelScope.launch {
            try {
                // Fall back to the stored session when the cached account has not loaded yet.
                val playlistKey = account.value?.playlistKey
                    ?: (session.account.first() ?: error("Missing playlist")).playlistKey
                // Check-then-act: the favourite state is read first, then it is removed or added.
                if (favorites.isFav(playlistKey, item.type, item.id)) {
                    favorites.remove(playlistKey, item.type, item.id)
                } else {
                    favorites.add(FavoriteEntity(playlistKey, item.type, item.id, item.name, item.image))
                }
            } catch (e: Exception) {
                onError("Could not update favorite. Try again.")
            }
        }
    }

    /**
     * Unlike toggleSearchFavorite, this returns silently when no account has loaded yet and
     * reports no errors.
     */
    private fun toggleFavorite(type: String, id: Int, title: String, icon: String?) {
        viewModelScope.launch {
            val playlistKey = account.value?.playlistKey ?: return@launch
            if (favorites.isFav(playlistKey, type, id)) {
                favorites.remove(playlistKey, type, id)
            } else {
                favorites.add(FavoriteEntity(playlistKey, type, id, title, icon))
            }
        }
    }

    /**
     * With no category, returns the size of the whole list. With a category, movies and series
     * prefer the size of that category's cached list and only fall back to counting the section
     * list.
     */
    private fun selectedCategoryCount(section: Section, categoryId: String?): Int {
        if (categoryId == null) {
            return when (section) {
                Section.LIVE -> _state.value.live.size
                Section.MOVIES -> _state.value.vod.size
                Section.SERIES -> _state.value.series.size
                else -> 0
            }
        }
        return when (section) {
            Section.LIVE -> _state.value.live.count { it.category_id == categoryId }
            Section.MOVIES -> _vodByCategory.value[categoryId]?.size ?: _state.value.vod.count { it.category_id == categoryId }
            Section.SERIES -> _seriesByCategory.value[categoryId]?.size ?: _state.value.series.count { it.category_id == categoryId }
            else -> 0
        }
    }

    fun setLiveViewMode(m: LiveViewMode) {
        _liveViewMode.value = m
    }

    /**
     * Returns at once when the channel is cached or already being fetched. Failures are swallowed
     * without storing an entry, so a later call retries.
     */
    fun loadEpgForChannel(streamId: Int) {
        if (_epgByChannel.value.containsKey(streamId) || streamId in epgFetching) return
        epgFetching.add(streamId)
        viewModelScope.launch {
            try {
                // Only the network call holds a permit; the cache update runs after release.
                val epg = epgFetchSemaphore.withPermit {
                    // The semaphore makes at most 2 or 4 of these calls run at once. Further
                    // callers suspend until a permit is free.
                    epgRepo.shortEpg(streamId, 12)
                }
                val updated = _epgByChannel.value + (streamId to epg)
                // Passes the cap epgCacheLimit, 32 or 120, when the new entry is added.
                _epgByChannel.value = updated.capRecent(epgCacheLimit)
            } catch (_: Exception) {
            } finally {
                epgFetching.remove(streamId)
            }
        }
    }

    /**
     * Unlike EPG, a failed fetch stores an empty list. containsKey then blocks retries until a
     * section switch, category trim or account change clears the map.
     */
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
                // Storing an empty list marks the category as fetched, so the UI sees an empty
                // category rather than a pending one.
                val updated = _vodByCategory.value + (categoryId to emptyList())
                _vodByCategory.value = updated.capRecent(categoryCacheLimit)
                logLazyCategoryLoaded(Section.MOVIES, categoryId, 0)
            } finally {
                vodFetching.remove(categoryId)
            }
        }
    }

    /**
     * Series counterpart of loadVodCategory, with the same duplicate guard and the same empty list
     * on failure.
     */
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

    /**
     * Falls back to "Unknown" when the id is not among the loaded categories.
     */
    private fun logLazyCategoryLoaded(section: Section, categoryId: String, count: Int) {
        val name = _state.value.categories.firstOrNull { it.category_id == categoryId }?.category_name
            ?: "Unknown"
        Log.d(
            "Categories",
            "stored category section=${section.id} id=$categoryId name=$name count=$count",
        )
    }

    private var previewJob: Job? = null

    /**
     * Cancelling the previous job stops a slow EPG answer for an earlier channel from overwriting
     * this one. previewEpg is blanked first so old listings never show under the new channel.
     */
    fun previewLive(channel: LiveStream) {
        previewJob?.cancel()
        _state.value = _state.value.copy(previewChannel = channel, previewEpg = emptyList())
        previewJob = viewModelScope.launch {
            try {
                val epg = epgRepo.shortEpg(channel.stream_id, 6)
                _state.value = _state.value.copy(previewEpg = epg)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Reads the section once at the start, fetches its categories and stores them. When no
     * category is chosen yet, it prewarms movie/series caches or selects the first live category.
     */
    private fun loadCategories(): Job = viewModelScope.launch {
        try {
            val s = _state.value.section
            val cats = when (s) {
                Section.LIVE -> repo.liveCategories()
                Section.MOVIES -> repo.vodCategories()
                Section.SERIES -> repo.seriesCategories()
                else -> emptyList()
            }
            Log.d("Categories", "received section=${s.id} count=${cats.size}")
            _state.value = _state.value.copy(categories = cats)
            Log.d("Categories", "stored section=${s.id} count=${_state.value.categories.size}")
            // Do not blindly select the first category for on-demand content. Prewarm a small number only.
            // Live TV still selects its first category.
            if (_state.value.activeCategoryId == null) {
                // Prewarms at most two categories: none for an empty list, one when there is a
                // single category.
                val prewarmLimit = minOf(2, cats.size)
                for (i in 0 until prewarmLimit) {
                    val cat = cats[i]
                    when (s) {
                        Section.MOVIES -> loadVodCategory(cat.category_id)
                        Section.SERIES -> loadSeriesCategory(cat.category_id)
                        else -> Unit
                    }
                }
                // Only live TV auto-selects. This calls selectCategory, which starts loadStreams
                // again with the chosen id.
                if (s == Section.LIVE && cats.isNotEmpty()) {
                    selectCategory(cats.first().category_id)
                }
            }
        } catch (e: Exception) {
            handleCatalogFailure(e, false)
        }
    }

    /**
     * Fetches rows for the current section and category into the matching list, setting loading
     * around the fetch. Failures go to handleCatalogFailure.
     */
    private fun loadStreams(): Job = viewModelScope.launch {
        try {
            val s = _state.value.section
            // Sections without a catalogue just clear the loading flag.
            if (s == Section.HOME || s == Section.SEARCH || s == Section.DOWNLOADS || s == Section.FAVORITES || s == Section.PROFILE || s == Section.SETTINGS) {
                _state.value = _state.value.copy(loading = false)
                return@launch
            }
            _state.value = _state.value.copy(loading = true, error = null)
            val catId = _state.value.activeCategoryId
            when (s) {
                Section.LIVE -> {
                    // With no category there is nothing to fetch; an empty list is shown until a
                    // category is selected.
                    if (catId == null) {
                        _state.value = _state.value.copy(loading = false, live = emptyList())
                        return@launch
                    }
                    val rows = repo.liveStreams(catId)
                    _state.value = _state.value.copy(loading = false, live = rows)
                    logSelectedLoadedCount(s, catId, rows.size)
                }
                Section.MOVIES -> {
                    if (catId == null) {
                        _state.value = _state.value.copy(loading = false, vod = emptyList())
                    } else {
                        val rows = repo.vodStreams(catId)
                        _state.value = _state.value.copy(loading = false, vod = rows)
                        logSelectedLoadedCount(s, catId, rows.size)
                    }
                }
                Section.SERIES -> {
                    if (catId == null) {
                        _state.value = _state.value.copy(loading = false, series = emptyList())
                    } else {
                        val rows = repo.series(catId)
                        _state.value = _state.value.copy(loading = false, series = rows)
                        logSelectedLoadedCount(s, catId, rows.size)
                    }
                }
                else -> Unit
            }
        } catch (e: Exception) {
            handleCatalogFailure(e, false)
        }
    }

    // Without a connection, fall back to the downloads section when the active playlist has local content.
    private suspend fun handleCatalogFailure(e: Exception, loading: Boolean) {
        val message = UserFacingErrors.catalog(e, appContext)
        if (message == "No internet connection.") {
            val hasLocal = account.value?.playlistKey?.let {
                withContext(Dispatchers.IO) { HasDownloadsCheck(this@HomeViewModel, it)() }
            } ?: false
            _state.value = _state.value.copy(
                loading = loading,
                error = if (hasLocal) null else "No internet connection and no downloaded content available.",
                section = if (hasLocal) Section.DOWNLOADS else _state.value.section,
            )
        } else {
            _state.value = _state.value.copy(loading = loading, error = message)
        }
    }

    private fun logSelectedLoadedCount(section: Section, categoryId: String?, count: Int) {
        val name = _state.value.categories.firstOrNull { it.category_id == categoryId }?.category_name ?: "All"
        Log.d("Categories", "selected loaded section=${section.id} id=${categoryId ?: "all"} name=$name count=$count")
    }

    /**
     * Re-runs only the stream load for the current section and category; categories are not
     * refetched.
     */
    fun retry(): Job = loadStreams()

    /**
     * Repeats the current section switch, which also clears search text and category and refetches
     * both categories and streams.
     */
    fun reload() = switchSection(_state.value.section)

    /** Profile's resync (SessionRepository.requestResync) loads the shown section again. */
    init {
        // Each resync request emitted by the session triggers a full reload of the shown section.
        viewModelScope.launch { session.resyncRequests.collect { reload() } }
    }

    // ── Global Search ─────────────────────────────────────────────────────────

    fun updateGlobalSearch(query: String) {
        // Counts trimmed length, so " ab " (2 chars) searches but "a" does not. A short query
        // bumps the run id and cancels the job, so a pending result cannot land. The state is
        // reset but keeps the typed text.
        if (query.trim().length < 2) {
            globalSearchRunId++
            globalSearchJob?.cancel()
            _globalSearch.value = GlobalSearchUiState(query = query)
            return
        }
        // Only the tv list is blanked here. Movie and series lists stay from the previous state
        // until the new result replaces the whole state.
        _globalSearch.value = _globalSearch.value.copy(
            query = query,
            loading = true,
            tv = emptyList(),
            resultLimit = 30,
        )
        runGlobalSearch(
            query = query,
            resultLimit = 30,
            debounceMs = searchDebounceMs,
        )
    }

    /**
     * Grows the result limit by 30 up to 96: 30 → 60 → 90 → 96. From 96, the next value is again
     * 96, so the call returns without searching. It also returns while loading or when no bucket
     * reports more.
     */
    fun loadMoreGlobalSearchResults() {
        val current = _globalSearch.value
        val normalized = current.query.trim()
        if (normalized.length < 2 || current.loading) return
        if (!(current.tvHasMore || current.moviesHasMore || current.seriesHasMore)) return
        val nextLimit = (current.resultLimit + 30).coerceAtMost(96)
        if (nextLimit == current.resultLimit) return
        runGlobalSearch(query = current.query, resultLimit = nextLimit, debounceMs = 0L)
    }

    /**
     * Bumps and captures the run id, cancels the previous job, then serves from cache or launches
     * a new job. The captured id lets later work detect that it was overtaken.
     */
    private fun runGlobalSearch(
        query: String,
        resultLimit: Int,
        debounceMs: Long,
    ) {
        val normalized = searchKey(query)
        globalSearchRunId++
        val runId = globalSearchRunId
        globalSearchJob?.cancel()
        val immediatePlaylistKey = account.value?.playlistKey
        if (immediatePlaylistKey != null) {
            // Cached results are only reused once the playlist's index is complete.
            val cached = globalSearchResultCache["$immediatePlaylistKey:$normalized:$resultLimit"]
                ?.takeIf { globalSearchIndexes[immediatePlaylistKey]?.complete == true }
            if (cached != null) {
                _globalSearch.value = cached.copy(
                    query = query,
                    loading = false,
                )
                return
            }
        }
        // The debounce is applied inside the job, so cancelling it on the next keystroke also
        // cancels the wait.
        globalSearchJob = viewModelScope.launch {
            runGlobalSearchJob(
                debounceMs = debounceMs,
                typed = query,
                limit = resultLimit,
                immediatePlaylistKey = immediatePlaylistKey,
                normalized = normalized,
                runId = runId,
            )
        }
    }


    private fun prewarmGlobalSearchIndex() {
        if (lowMemoryMode) return
        val playlistKey = account.value?.playlistKey ?: return
        prewarmGlobalSearchIndex(playlistKey)
    }

    /**
     * The empty placeholder is installed synchronously, so a second call made before the coroutine
     * runs stops at the containsKey guard.
     */
    private fun prewarmGlobalSearchIndex(playlistKey: String) {
        if (lowMemoryMode) return
        if (globalSearchIndexes.containsKey(playlistKey) || globalSearchIndexJobs.containsKey(playlistKey)) return
        rememberGlobalSearchIndex(playlistKey, GlobalSearchIndex())
        viewModelScope.launch {
            val persisted = loadPersistedGlobalSearchIndex(playlistKey)
            if (persisted != null) {
                rememberGlobalSearchIndex(playlistKey, persisted)
                refreshCurrentGlobalSearchForIndex(playlistKey)
                return@launch
            }
            // Nothing persisted: drop the placeholder and build the index from scratch.
            globalSearchIndexes.remove(playlistKey)
            startGlobalSearchIndexJob(playlistKey)
        }
    }

    /**
     * Returns null when no account arrives within 2 s.
     */
    internal suspend fun awaitActiveSearchPlaylistKey(): String? {
        // Without a current account, wait up to 2 s for one to be emitted.
        return account.value?.playlistKey
            ?: withTimeoutOrNull(2_000L) {
                account.first(ActiveSearchPlaylistKeyPredicate())?.playlistKey
            }
    }

    /**
     * Looks in memory first, then for a fresh persisted index, then starts a build. It waits up to
     * 1 s for the playlist's account before giving up on building.
     */
    internal suspend fun getOrStartGlobalSearchIndex(playlistKey: String): GlobalSearchIndex {
        globalSearchIndexes[playlistKey]?.let { return it }
        loadPersistedGlobalSearchIndex(playlistKey)?.let {
            rememberGlobalSearchIndex(playlistKey, it)
            return it
        }
        val snapshot = account.value?.takeIf { it.playlistKey == playlistKey }
            ?: withTimeoutOrNull(1_000L) { awaitPlaylistAccount(playlistKey) }
        startGlobalSearchIndexJob(playlistKey, snapshot)
        // When no index was installed, return a placeholder that counts as complete only
        // if no account could be resolved.
        return globalSearchIndexes[playlistKey] ?: GlobalSearchIndex(complete = snapshot == null)
    }

    /**
     * The default snapshot is the current account only if it belongs to this playlist. An already
     * running job for the key is returned as is.
     */
    private fun startGlobalSearchIndexJob(
        playlistKey: String,
        accountSnapshot: Account? = account.value?.takeIf { it.playlistKey == playlistKey },
    ): Job? = globalSearchIndexJobs[playlistKey] ?: run {
        // Without an account snapshot there is nothing to build from; leave no placeholder behind.
        if (accountSnapshot == null) {
            Log.d("Search", "index start skipped playlist=${playlistLogKey(playlistKey)} account_not_ready")
            return@run null
        }
        val index = GlobalSearchIndex()
        // The empty, incomplete index is installed before the build starts, so searches during the
        // build see it as incomplete.
        rememberGlobalSearchIndex(playlistKey, index)
        val buildJob = viewModelScope.launch {
            buildGlobalSearchIndexIncremental(playlistKey, accountSnapshot)
        }
        globalSearchIndexJobs[playlistKey] = buildJob
        // The identity check keeps a finished job from removing a newer job registered for the
        // same playlist.
        buildJob.invokeOnCompletion {
            if (globalSearchIndexJobs[playlistKey] == buildJob) {
                globalSearchIndexJobs.remove(playlistKey)
            }
        }
        buildJob
    }


    // Rebuilds the search index of one playlist: live, movies, then series,
    // publishing the partial status after each step before the final index.
    private suspend fun buildGlobalSearchIndexIncremental(playlistKey: String, account: Account) {
        // Kotlin's coroutine CancellationException is this same JVM type. Catching it before
        // Exception and rethrowing keeps cancellation propagating instead of being logged as a
        // failure.
        val logKey = playlistLogKey(playlistKey)
        val started = System.currentTimeMillis()
        try {
            Log.d("Search", "index start playlist=$logKey")
            withContext(
                Dispatchers.IO
            ) { ClearPlaylistIndexAction(this@HomeViewModel, playlistKey)(this) }
            val live = indexLiveEntries(playlistKey = playlistKey, account = account)
            // complete stays false while movies and series are still pending.
            updateGlobalSearchIndex(playlistKey) { it.copy(complete = false, liveStatus = live.status) }
            // Each updateGlobalSearchIndex call also clears cached results and refreshes the
            // active search, so matches appear as each kind finishes.
            val movies = indexMovieEntries(playlistKey = playlistKey, account = account)
            updateGlobalSearchIndex(playlistKey) {
                it.copy(
                    complete = false,
                    liveStatus = live.status,
                    movieStatus = movies.status
                )
            }
            val series = indexSeriesEntries(playlistKey = playlistKey, account = account)
            val full = GlobalSearchIndex(
                complete = true,
                liveStatus = live.status,
                movieStatus = movies.status,
                seriesStatus = series.status
            )
            // The complete index is stored before token counting. Cached results are then cleared
            // and the live search refreshed against the final index.
            rememberGlobalSearchIndex(
                playlistKey = playlistKey,
                index = full
            )
            // TokenCountsAction writes the meta row first.
            // These per-kind counts, in live, movie, series order, feed only the completion log.
            val tokens = withContext(
                Dispatchers.IO
            ) { TokenCountsAction(this@HomeViewModel, playlistKey, live, movies, series)(this) }
            clearSearchResultCacheForPlaylist(playlistKey)
            refreshCurrentGlobalSearchForIndex(playlistKey)
            val elapsed = System.currentTimeMillis() - started
            Log.d(
                "Search",
                ("index completed playlist=$logKey live=${live.count}/${live.status} " +
                    "movies=${movies.count}/${movies.status} series=${series.count}/${series.status} " +
                    "tokens=${tokens.first}/${tokens.second}/${tokens.third} ms=$elapsed")
            )
        } catch (e: CancellationException) {
            Log.d("Search", "index cancelled playlist=$logKey")
            throw e
        } catch (e: Exception) {
            val message = UserFacingErrors.search(e)
            Log.e("Search", "index failed playlist=$logKey error=$message")
            // The error reaches the UI only when this playlist is the one being searched and the
            // query is at least 2 characters. Otherwise the failure is only logged.
            if ((activeSearchPlaylistKey == playlistKey) &&
                (_globalSearch.value.query.trim().length >= 2)
            ) {
                _globalSearch.value = _globalSearch.value.copy(
                    loading = false,
                    indexing = false,
                    error = message
                )
            }
        }
    }
    /**
     * A persisted index counts only if its meta row exists, is at most three days old, and its row
     * count matches the counts in meta. Any failed check returns null so the caller rebuilds.
     */
    private suspend fun loadPersistedGlobalSearchIndex(playlistKey: String): GlobalSearchIndex? = withContext(Dispatchers.IO) {
        val meta = searchIndexDao.meta(playlistKey)
        if (meta == null) {
            Log.d("Search", "cache miss playlist=${playlistLogKey(playlistKey)} reason=no_meta")
            return@withContext null
        }
        val age = System.currentTimeMillis() - meta.built_at
        if (age > SEARCH_INDEX_FRESH_MS) {
            Log.d("Search", "cache miss playlist=${playlistLogKey(playlistKey)} reason=stale")
            return@withContext null
        }
        val indexedRows = searchIndexDao.count(playlistKey)
        val expectedRows = meta.live_count + meta.movie_count + meta.series_count
        // For example, meta counts 100 + 50 + 0 give 150 expected. A stored count of 149 is a
        // miss. Zero expected rows pass only when allSectionsUnavailable accepts the meta.
        if (indexedRows != expectedRows || (expectedRows <= 0 && !allSectionsUnavailable(meta))) {
            Log.d("Search", "cache miss playlist=${playlistLogKey(playlistKey)} reason=invalid_counts rows=$indexedRows/$expectedRows")
            return@withContext null
        }
        // An index that holds only channels counts as outdated and is built again.
        val missingCoreSections = meta.live_count > 0 && meta.movie_count == 0 && meta.series_count == 0
        if (missingCoreSections) {
            Log.d("Search", "cache miss playlist=${playlistLogKey(playlistKey)} reason=legacy_live_only_index (movie_status=${meta.movie_status} series_status=${meta.series_status})")
            return@withContext null
        }
        Log.d("Search", "cache hit playlist=${playlistLogKey(playlistKey)} rows=$indexedRows")
        // Positional arguments: complete = true, then the live, movie and series statuses from
        // meta.
        GlobalSearchIndex(true, meta.live_status, meta.movie_status, meta.series_status)
    }
    // Keeps only the three most recently stored playlist indexes.
    private fun rememberGlobalSearchIndex(playlistKey: String, index: GlobalSearchIndex) {
        // Keeps at most three entries. Assigning to an existing key keeps its original position,
        // so the entry evicted is the earliest inserted. With keys A, B, C, adding D removes A.
        globalSearchIndexes[playlistKey] = index
        while (globalSearchIndexes.size > 3) {
            val oldest = globalSearchIndexes.keys.firstOrNull() ?: break
            globalSearchIndexes.remove(oldest)
        }
    }
    /**
     * A missing entry starts from a default index. Cached results for the playlist are dropped
     * before the refresh so the refresh does not reuse them.
     */
    private suspend fun updateGlobalSearchIndex(playlistKey: String, transform: (GlobalSearchIndex) -> GlobalSearchIndex) {
        val updated = transform(globalSearchIndexes[playlistKey] ?: GlobalSearchIndex())
        rememberGlobalSearchIndex(playlistKey, updated)
        clearSearchResultCacheForPlaylist(playlistKey)
        refreshCurrentGlobalSearchForIndex(playlistKey)
    }
    /**
     * Re-runs the current query against this playlist's index when that playlist is active and the
     * query has at least 2 characters. The run id is captured before launching.
     */
    private fun refreshCurrentGlobalSearchForIndex(playlistKey: String) {
        val currentState = _globalSearch.value
        val normalized = searchKey(currentState.query)
        if (activeSearchPlaylistKey != playlistKey || normalized.length < 2) return
        val runId = globalSearchRunId
        val limit = currentState.resultLimit
        val typedQuery = currentState.query
        val index = globalSearchIndexes[playlistKey] ?: return
        viewModelScope.launch {
            val result = searchGlobalIndex(playlistKey, normalized, typedQuery, limit)
            // Publishes only if no newer run started, the playlist is still active and the query
            // text still normalises to the same key.
            if (runId != globalSearchRunId || activeSearchPlaylistKey != playlistKey || searchKey(_globalSearch.value.query) != normalized) return@launch
            val hasAnyResult = result.tv.isNotEmpty() || result.movies.isNotEmpty() || result.series.isNotEmpty()
            _globalSearch.value = result.copy(
                loading = false,
                indexing = !index.complete && !hasAnyResult,
                error = null,
                notice = partialNotice(index)
            )
        }
    }
    private fun clearSearchResultCacheForPlaylist(playlistKey: String) {
        // Removes every entry whose key begins with "playlistKey:", whatever the query and limit.
        globalSearchResultCache.entries.removeAll { it.key.startsWith("$playlistKey:") }
    }
    /**
     * Uses the snapshot's server and credentials rather than the current session. A failed
     * category fetch becomes an empty list, which indexSearchCategories reports as unavailable.
     */
    private suspend fun indexLiveEntries(playlistKey: String, account: Account): SearchIndexBuildResult {
        val categories = runCatching {
            repo.liveCategories(account.server, account.username, account.password)
        }.getOrElse {
            Log.d("Search", "index categories unavailable playlist=${playlistLogKey(playlistKey)} type=live error=${UserFacingErrors.search(it)}")
            emptyList()
        }
        return indexSearchCategories(
            playlistFingerprint = playlistKey,
            type = "live",
            categories = categories,
            idOf = { it.stream_id },
            fetch = { LiveStreamsFetch(this, account)(it) },
            entries = { LiveSearchEntriesMapper()(it) }
        )
    }
    /**
     * Fetches all movies in one call with a null category, rather than category by category as
     * live does.
     */
    private suspend fun indexMovieEntries(playlistKey: String, account: Account): SearchIndexBuildResult =
        indexUncategorizedFallback(
            playlistFingerprint = playlistKey,
            type = "movie",
            fetch = { repo.vodStreams(account.server, account.username, account.password, null) },
            toEntries = { MovieSearchEntriesMapper()(it) }
        )
    private suspend fun indexSeriesEntries(playlistKey: String, account: Account): SearchIndexBuildResult =
        indexUncategorizedFallback(
            playlistFingerprint = playlistKey,
            type = "series",
            fetch = { repo.series(account.server, account.username, account.password, null) },
            toEntries = { SeriesSearchEntriesMapper()(it) }
        )

    /**
     * Writes on the IO dispatcher.
     */
    private suspend fun persistSearchEntries(playlistFingerprint: String, type: String, entries: List<SearchEntry>) {
        withContext(Dispatchers.IO) {
            SearchEntriesPersister(entries, this@HomeViewModel, playlistFingerprint, type)()
        }
    }

    /**
     * Indexes one flat list. Failure, an empty list or no mapped entries all give count 0 with
     * status unavailable.
     */
    private suspend fun <T> indexUncategorizedFallback(
        playlistFingerprint: String,
        type: String,
        fetch: suspend () -> List<T>,
        toEntries: suspend (List<T>) -> List<SearchEntry>,
    ): SearchIndexBuildResult {
        val playlistKey = playlistLogKey(playlistFingerprint)
        val fetched = runCatching { fetch() }.onFailure { error ->
            Log.d(
                "Search",
                "uncategorized fetch failed playlist=$playlistKey type=$type error=${UserFacingErrors.search(error)}",
            )
        }
        val items = fetched.getOrElse { emptyList() }
        if (items.isEmpty()) {
            Log.d("Search", "uncategorized fallback empty playlist=$playlistKey type=$type")
            return SearchIndexBuildResult(0, "unavailable")
        }
        // Only the first maxItems items are indexed; the rest are dropped and the index is marked partial.
        val maxItems = 50000
        val total = items.size
        val capped = if (total > maxItems) {
            Log.d("Search", "uncategorized capped playlist=$playlistKey type=$type total=$total cap=$maxItems")
            items.take(maxItems)
        } else {
            items
        }
        val status = if (total > maxItems) {
            "partial"
        } else {
            "complete"
        }
        val entries = toEntries(capped)
        if (entries.isEmpty()) {
            Log.d("Search", "uncategorized produced no entries playlist=$playlistKey type=$type fetched=$total")
            return SearchIndexBuildResult(0, "unavailable")
        }
        persistSearchEntries(playlistFingerprint, type, entries)
        Log.d("Search", "uncategorized indexed playlist=$playlistKey type=$type count=${entries.size} status=$status")
        return SearchIndexBuildResult(entries.size, status)
    }

    // Builds the search index category by category: fetches each category's rows, persists them,
    // logs progress every 25 categories and reports a complete, partial or unavailable status.
    private suspend fun <T> indexSearchCategories(
        playlistFingerprint: String,
        type: String,
        categories: List<Category>,
        idOf: (T) -> Int,
        fetch: suspend (categoryId: String?) -> List<T>,
        entries: suspend (List<T>) -> List<SearchEntry>,
    ): SearchIndexBuildResult {
        val playlistKey = playlistLogKey(playlistFingerprint)
        if (categories.isEmpty()) {
            Log.d("Search", "index skipped playlist=$playlistKey type=$type reason=no_categories safe_partial=true")
            return SearchIndexBuildResult(count = 0, status = "unavailable")
        }
        // seen is shared across all categories, so a stream listed in several categories is
        // indexed once.
        val seen = HashSet<Int>()
        var total = 0
        var failedCategories = 0
        categories.forEachIndexed { index, category ->
            // Yield between categories so the build stays cooperative and cancellable.
            yield()
            val result = runCatching { fetch(category.category_id) }
            // Do not stop the build because one category fails.
            // Store every successfully fetched category and report a partial index instead.
            val streams = result.getOrElse { error ->
                failedCategories += 1
                Log.d(
                    "Search",
                    "index category failed playlist=$playlistKey type=$type category=${category.category_id} error=${UserFacingErrors.search(error)}"
                )
                emptyList()
            }
            if (streams.isNotEmpty()) total += persistSearchItems(playlistFingerprint, type, streams, seen, idOf, entries)
            val completed = index + 1
            // With 60 categories, progress is logged at 25, 50 and 60.
            if (completed % 25 == 0 || completed == categories.size) {
                Log.d("Search", "index category progress playlist=$playlistKey type=$type categories=$completed/${categories.size} rows=$total")
            }
        }
        if (total == 0) Log.d("Search", "index empty playlist=$playlistKey type=$type reason=empty_category_rows")
        // With 10 categories: 0 failed gives complete (even with zero rows), 3 failed gives
        // partial, and 10 failed with no rows gives unavailable.
        val status = when {
            failedCategories > 0 && failedCategories >= categories.size && total == 0 -> "unavailable"
            failedCategories > 0 -> "partial"
            else -> "complete"
        }
        Log.d("Search", "index batch playlist=$playlistKey type=$type count=$total status=$status")
        return SearchIndexBuildResult(count = total, status = status)
    }

    /**
     * Returns the number of entries written, which may differ from the item count when the mapper
     * drops or expands items.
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
            val uniqueChunk = chunk.filter { item ->
                seen.add(idOf(item))
            }
            if (uniqueChunk.isEmpty()) return@forEach
            val entries = withContext(Dispatchers.Default) {
                SearchEntriesLoader(toEntries, uniqueChunk)()
            }
            if (entries.isNotEmpty()) {
                persistSearchEntries(playlistKey, type, entries)
                written += entries.size
            }
        }
        return written
    }

    internal suspend fun searchGlobalIndex(
        playlistKey: String,
        normalizedQuery: String,
        typed: String,
        limit: Int,
    ): GlobalSearchUiState = searchGlobalIndexBody(this, typed, limit, playlistKey, normalizedQuery)


    /**
     * Queries one kind (live, movie or series) for one playlist. It returns at most limit rows and
     * a flag that more may exist.
     */
    internal suspend fun searchTypeFromRoom(
        playlistKey: String,
        type: String,
        normalizedQuery: String,
        limit: Int
    ): SearchBucket {
        val startedAt = System.currentTimeMillis()
        val tokens = searchTokens(normalizedQuery)
        // Uses the longest token. A query with no tokens returns an empty bucket with no further
        // results.
        val primaryToken = tokens.maxByOrNull { it.length } ?: return SearchBucket(emptyList(), false)
        val primaryPrefixEnd = tokenPrefixEnd(primaryToken)
        val maxCandidateLimit = if (lowMemoryMode) 180 else 320
        // For limit 30: candidates 121 and fallback 61. For limit 96 on a low-memory device: 385
        // is capped to 180, and 193 is capped to 90 then raised to 97 so it always exceeds limit.
        val candidateLimit = (limit * 4 + 1).coerceAtMost(maxCandidateLimit).coerceAtLeast(limit + 1)
        val containsFallbackLimit = (limit * 2 + 1).coerceAtMost(if (lowMemoryMode) 90 else 180).coerceAtLeast(limit + 1)
        var limitReached = false
        val candidates = linkedMapOf<Int, SearchIndexEntity>()
        var prefixCount = 0
        var namePrefixCount = 0
        var containsCount = 0
        var likeCount = 0
        // A query that returns its full requested count may have more rows, so limitReached is
        // set. The first row stored for an item id wins, which keeps earlier prefix hits ahead of
        // later fallbacks.
        fun addRows(rows: List<SearchIndexEntity>, requestedLimit: Int) {
            if (rows.size >= requestedLimit) {
                limitReached = true
            }
            rows.forEach { row ->
                if (!candidates.containsKey(row.item_id)) {
                    candidates[row.item_id] = row
                }
            }
        }
        // Prefix lookups first; the contains/LIKE fallbacks only run while too few candidates were found.
        withContext(Dispatchers.IO) {
            val prefixRows =
                searchIndexDao.searchByTokenPrefix(playlistKey, type, primaryToken, primaryPrefixEnd, candidateLimit)
            prefixCount = prefixRows.size
            addRows(prefixRows, candidateLimit)
            val phraseRows = searchIndexDao.searchByNamePrefix(
                playlistKey,
                type,
                normalizedQuery,
                tokenPrefixEnd(normalizedQuery),
                candidateLimit
            )
            namePrefixCount = phraseRows.size
            addRows(phraseRows, candidateLimit)
            // Fallback queries run only for queries of at least 3 characters and only while fewer
            // than limit + 1 candidates exist. The LIKE query also runs only if the contains query
            // left that gap.
            if (normalizedQuery.length >= 3 && candidates.size < limit + 1) {
                val containsRows =
                    searchIndexDao.searchByTokenContains(playlistKey, type, likeContainsPattern(primaryToken), containsFallbackLimit)
                containsCount = containsRows.size
                addRows(containsRows, containsFallbackLimit)
            }
            if (normalizedQuery.length >= 3 && candidates.size < limit + 1) {
                val likeRows =
                    searchIndexDao.searchByLimitedLike(playlistKey, type, likeContainsPattern(normalizedQuery), containsFallbackLimit)
                likeCount = likeRows.size
                addRows(likeRows, containsFallbackLimit)
            }
        }
        // Candidates are rechecked against every token, and one row beyond limit is kept to detect
        // more results.
        val finalRows = candidates.values.asSequence()
            .filter { row -> matchesSearchQuery(row.search_key, normalizedQuery, tokens) }
            .map { row -> toSearchEntry(row).item }
            .take(limit + 1)
            .toList()
        Log.d(
            "Search",
            "query playlist=${playlistLogKey(playlistKey)} type=$type queryLen=${normalizedQuery.length} " +
                "prefix=$prefixCount namePrefix=$namePrefixCount contains=$containsCount like=$likeCount final=${finalRows.size.coerceAtMost(limit)} ms=${System.currentTimeMillis() - startedAt}"
        )
        // Reports more results if a row beyond limit matched or any query filled its requested
        // count.
        return SearchBucket(finalRows.take(limit), finalRows.size > limit || limitReached)
    }

    /**
     * Bumping the run id and cancelling the job drops any pending result. When releaseCatalogs is
     * true it also empties the result cache and index statuses.
     */
    private fun clearGlobalSearch(releaseCatalogs: Boolean) {
        globalSearchRunId += 1L
        globalSearchJob?.cancel()
        _globalSearch.value = GlobalSearchUiState()
        if (releaseCatalogs) {
            globalSearchResultCache.clear()
            globalSearchIndexes.clear()
        }
    }

    /**
     * onDone runs on viewModelScope after session.clear returns. It is skipped if the scope is
     * cancelled first.
     */
    fun logout(onDone: () -> Unit) = viewModelScope.launch {
        session.clear()
        onDone()
    }

    override fun onCleared() {
        super.onCleared()
        // viewModelScope cancels its own coroutines; this only logs the event.
        Log.d("Memory", "HomeViewModel cleared — coroutines cancelled")
    }

    /** A list request: the rows, the search text, the sort mode and a row limit. */
    data class ListReq<T>(
        val list: List<T>, val search: String, val sort: SortMode,
        val limit: Int,
    )

    /** A total request: the section, the live, VOD and series lists and the search text. */
    data class TotalReq(val section: Section,
                              val live: List<LiveStream>,
                              val vod: List<VodStream>,
                              val series: List<SeriesItem>,
                              val search: String)
}
