package com.lanvovia.iptv.ui.home

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import coil.Coil
import com.lanvovia.iptv.data.model.EpgListing
import com.lanvovia.iptv.data.model.LiveStream
import com.lanvovia.iptv.data.model.SeriesItem
import com.lanvovia.iptv.data.model.VodStream
import com.lanvovia.iptv.data.repo.Account
import com.lanvovia.iptv.ui.player.LiveMiniGuideChannel
import com.lanvovia.iptv.ui.player.LiveMiniGuideContext
import com.lanvovia.iptv.ui.player.LivePlayerMiniGuideContextStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class HomeViewModel(
    application: Application,
    private val repo: XtreamRepository,
    private val prefs: Preferences,
    private val favs: FavoritesStore,
) : ViewModel() {

    private val appContext: Context = application.applicationContext
    /**
     * Read once when the ViewModel is built, so a later change to the preference takes effect only
     * in a new instance.
     */
    val lowMemoryMode = prefs.lowMemoryMode.value
    private val pageSize = Settings.PAGE_SIZE
    private val initialLimit = Settings.FIRST_LOAD_LIMIT
    private val _state = MutableStateFlow(HomeUiState())
    val state: StateFlow<HomeUiState> = _state
    val globalSearch: StateFlow<GlobalSearchUiState> = repo.globalSearch
    /**
     * The result cache is turned off whenever low-memory mode is on.
     */
    private val globalSearchResultCache = GlobalSearchResultCache(
        enabled = Settings.GLOBAL_SEARCH_RESULT_CACHE_ENABLED && !lowMemoryMode,
        ttlMillis = Settings.GLOBAL_SEARCH_RESULT_CACHE_TTL_MILLIS,
        maxEntries = Settings.GLOBAL_SEARCH_RESULT_CACHE_MAX_ENTRIES,
    )
    // Active account
    val account: StateFlow<Account?> = prefs.activeAccount
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    // Favorite IDs as a Set<Int> per type
    val favoriteLiveIds: StateFlow<Set<Int>> = favs.observeActivePlaylist("live")
        .map { list -> list.map { it.id }.toSet() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())
    /**
     * Only favorites present in the loaded live list appear here. Leaving LIVE empties that list,
     * so this is empty in other sections even when favorites exist.
     */
    val favoriteLiveChannels: StateFlow<List<LiveStream>> = combine(
        favoriteLiveIds,
        _state.map { it.live },
    ) { ids, live -> live.filter { it.stream_id in ids } }
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())
    val favoriteMovieIds: StateFlow<Set<Int>> = favs.observeActivePlaylist("movie")
        .map { list -> list.map { it.id }.toSet() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())
    val favoriteSeriesIds: StateFlow<Set<Int>> = favs.observeActivePlaylist("series")
        .map { list -> list.map { it.id }.toSet() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    // Incremental pagination: show at most visibleLimit items
    private val _visibleLimit = MutableStateFlow(30)
    val visibleLimit: StateFlow<Int> = _visibleLimit.asStateFlow()

    /**
     * The list is filtered and sorted in full first, then cut to the limit, so the limit never
     * hides a better match behind a worse one.
     */
    val visibleLive: StateFlow<List<LiveStream>> = combine(state, _visibleLimit, favoriteLiveIds, prefs.hideLiveUncategorized) { st, lim, favs, hide ->
        val base = GridFilters.liveByCategory(st.live, st.selectedCategoryId, st.search, st.sort, favs, hide)
        base.take(lim)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val visibleVod: StateFlow<List<VodStream>> = combine(state, _visibleLimit, favoriteMovieIds) { st, lim, favs ->
        GridFilters.vodByCategory(st.vod, st.selectedCategoryId, st.search, st.sort, favs).take(lim)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val visibleSeries: StateFlow<List<SeriesItem>> = combine(state, _visibleLimit, favoriteSeriesIds) { st, lim, favs ->
        GridFilters.seriesByCategory(st.series, st.selectedCategoryId, st.search, st.sort, favs).take(lim)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Counts the full filtered list before the visibleLimit cut. HOME and SEARCH always report 0.
     */
    val filteredTotal: StateFlow<Int> = combine(
        state, favoriteLiveIds, favoriteMovieIds, favoriteSeriesIds, prefs.hideLiveUncategorized,
    ) { st, fl, fm, fs, hideLiveUncategorized ->
        when (st.section) {
            Section.LIVE -> GridFilters.liveByCategory(st.live, st.selectedCategoryId, st.search, st.sort, fl, hideLiveUncategorized).size
            Section.MOVIES -> GridFilters.vodByCategory(st.vod, st.selectedCategoryId, st.search, st.sort, fm).size
            Section.SERIES -> GridFilters.seriesByCategory(st.series, st.selectedCategoryId, st.search, st.sort, fs).size
            else -> 0
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, 0)


    /**
     * "all" holds the count for the null category. Categories with a null id get no entry. The
     * upstream stays active for 5 s after the last collector leaves.
     */
    val categoryCounts: StateFlow<Map<String, Int>> = combine(
        state, favoriteLiveIds, favoriteMovieIds, favoriteSeriesIds, prefs.hideLiveUncategorized,
    ) { st, favoriteLiveIds, favoriteMovieIds, favoriteSeriesIds, hideLiveUncategorized ->
        buildMap {
            put("all", selectedCategoryCount(st.section, null))
            st.categories.forEach { category ->
                val id = category.category_id ?: return@forEach
                put(id, selectedCategoryCount(st.section, id))
            }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    // Section to return to when leaving search
    private var lastNonSearchSection: Section = Section.LIVE
    private val _vodByCategory = MutableStateFlow<Map<String, List<VodStream>>>(emptyMap())
    private val _seriesByCategory = MutableStateFlow<Map<String, List<SeriesItem>>>(emptyMap())
    private val _epgByChannel = MutableStateFlow<Map<Int, List<EpgListing>>>(emptyMap())

    /**
     * There is no upper cap. take() on a shorter list returns the whole list.
     */
    fun loadMore() { _visibleLimit.value += pageSize }
    private fun resetPagination() { _visibleLimit.value = initialLimit }

    fun switchSection(s: Section) {
        val previous = _state.value.section
        // Entering search from HOME or from search keeps the earlier value, so exitSearch returns
        // to the last real tab (LIVE by default).
        if (s == Section.SEARCH && previous != Section.SEARCH && previous != Section.HOME) {
            lastNonSearchSection = previous
        }
        // Any section other than SEARCH drops the global search state.
        if (s != Section.SEARCH) clearGlobalSearch(false)
        // The category, query and results are reset on every switch, including a switch to the
        // same section.
        _state.value = _state.value.copy(
            section = s, error = null,
            selectedCategoryId = null,
            // odmah očisti liste do kojih ovaj tab NE TREBA
            live   = if (s == Section.LIVE)   _state.value.live   else emptyList(),
            vod    = if (s == Section.MOVIES) _state.value.vod    else emptyList(),
            series = if (s == Section.SERIES) _state.value.series else emptyList(),
            search = "",
            message = null,
            searchResults = emptyList(),
        )
        // Low-memory mode drops every per-category map, the search cache and the image memory
        // cache. If the image loader throws, runCatching keeps the switch going.
        if (lowMemoryMode) {
            // Agresivan low-memory mode: pri prelasku u drugi tab odmah oslobodi
            // katalošku, search i rendered image memoriju ostalih sadržaja
            _vodByCategory.value = emptyMap()
            _seriesByCategory.value = emptyMap()
            _epgByChannel.value = emptyMap()
            globalSearchResultCache.clear()
            runCatching { Coil.imageLoader(appContext).memoryCache?.clear() }
        } else {
            // Only the map the new section uses survives: LIVE keeps EPG, MOVIES keeps VOD, SERIES
            // keeps series.
            when (s) {
                Section.LIVE    -> { _vodByCategory.value = emptyMap(); _seriesByCategory.value = emptyMap() }
                Section.MOVIES  -> { _seriesByCategory.value = emptyMap(); _epgByChannel.value = emptyMap() }
                Section.SERIES  -> { _vodByCategory.value = emptyMap(); _epgByChannel.value = emptyMap() }
                else            -> { _vodByCategory.value = emptyMap(); _seriesByCategory.value = emptyMap(); _epgByChannel.value = emptyMap() }
            }
        }
        // These run after the state update, so they read the new section.
        loadCategoriesIfNeeded()
        loadStreams()
    }
    fun exitSearch() = switchSection(lastNonSearchSection)
    fun prepareGlobalSearch() {}
    fun selectCategory(id: String?) {
val st = _state.value
val selected = st.categories.firstOrNull { it.category_id == id }
// st is read before the update, so the log shows the section before the change. The count is for
// the requested id.
Log.d("Categories", "selected section=${st.section.id} id=${id ?: "all"} name=${selected?.category_name ?: "All"} count=${selectedCategoryCount(st.section, id)}")
        _state.value = _state.value.copy(selectedCategoryId = id)
        if (lowMemoryMode) {
            when (st.section) {
                Section.LIVE -> _epgByChannel.value = emptyMap()
                // Keys are non-null, so choosing "all" (id null) empties the map. Any other id
                // keeps only its own entry.
                Section.MOVIES -> _vodByCategory.value = _vodByCategory.value.filterKeys { it == id }
                Section.SERIES -> _seriesByCategory.value = _seriesByCategory.value.filterKeys { it == id }
                else -> Unit
            }
            runCatching { Coil.imageLoader(appContext).memoryCache?.clear() }
        }
        loadStreams()
    }
    /**
     * Only the query changes. The visible lists filter again without resetting the limit.
     */
    fun search(q: String) {
        _state.value = _state.value.copy(search = q)
    }
    fun setSort(s: SortMode) { _state.value = _state.value.copy(sort = s) }


    fun toggleLiveFavorite(channel: LiveStream) {
        toggleFavorite(
            type = "live",
            id = channel.stream_id,
            name = channel.name,
            icon = channel.stream_icon,
        )
    }

    fun prepareLiveMiniGuide(currentStreamId: Int, sourceChannels: List<LiveStream>? = null) {
        // An empty source list counts as absent and falls back to the loaded live list.
        val baseChannels = sourceChannels
            ?.takeIf { it.isNotEmpty() }
            ?: _state.value.live
        // If no list contains the id, the name falls back to "Live channel" and there is no logo.
        val current = baseChannels.firstOrNull { it.stream_id == currentStreamId }
            ?: _state.value.live.firstOrNull { it.stream_id == currentStreamId }
            ?: favoriteLiveChannels.value.firstOrNull { it.stream_id == currentStreamId }

        // EPG and favorite IDs are read once here, so later changes never reach the stored
        // context.
        LivePlayerMiniGuideContextStore.put(
            LiveMiniGuideContext(
                playlistKey = account.value?.playlistKey,
                currentStreamId = currentStreamId,
                channels = baseChannels,
                epgByChannel = _epgByChannel.value,
                currentFavoriteIds = favoriteLiveIds.value,
                currentChannel = LiveMiniGuideChannel(
                    streamId = currentStreamId,
                    name = current?.name ?: "Live channel",
                    logoUrl = current?.stream_icon,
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
}
