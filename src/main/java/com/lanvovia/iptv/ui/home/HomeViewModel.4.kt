package com.lanvovia.iptv.ui.home

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvovia.iptv.data.db.FavoriteDao
import com.lanvovia.iptv.data.db.FavoriteEntity
import com.lanvovia.iptv.data.model.EpgListing
import com.lanvovia.iptv.data.model.SeriesItem
import com.lanvovia.iptv.data.model.VodStream
import com.lanvovia.iptv.data.repo.Account
import com.lanvovia.iptv.data.repo.ProgrammeCacheRepository
import com.lanvovia.iptv.data.repo.SessionRepository
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@OptIn(ExperimentalCoroutinesApi::class)
class HomeViewModel(
    app: Application,
    private val session: SessionRepository,
    internal val favorites: FavoriteDao,
) : ViewModel() {

    private val _state = MutableStateFlow(HomeUiState())

    /**
     * Eagerly starts collecting at construction, so value is null only until the session's first
     * emission.
     */
    val account: StateFlow<Account?> = session.account.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val _vodByCategory = MutableStateFlow<Map<String, List<VodStream>>>(emptyMap())
    val vodByCategory: StateFlow<Map<String, List<VodStream>>> = _vodByCategory

    private val _seriesByCategory = MutableStateFlow<Map<String, List<SeriesItem>>>(emptyMap())
    val seriesByCategory: StateFlow<Map<String, List<SeriesItem>>> = _seriesByCategory

    /**
     * flatMapLatest drops the previous playlist's programme flow when the account changes. A null
     * account or playlist key gives an empty map. Eagerly keeps the listings current even before
     * the UI collects.
     */
    val epgByChannel: StateFlow<Map<Int, List<EpgListing>>> = account.flatMapLatest { a ->
        a?.playlistKey?.let { ProgrammeCacheRepository.getInstance(app).observeForPlaylist(it) } ?: flowOf(emptyMap())
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    private val _liveViewMode = MutableStateFlow(LiveViewMode.LIST)
    val liveViewMode: StateFlow<LiveViewMode> = _liveViewMode

    fun toggleSearchFavorite(item: SearchUiItem, onError: (String) -> Unit) {
        // Only these three types can be favourites. Any other type is ignored without calling
        // onError.
        if (item.type != "series" && item.type != "live" && item.type != "movie") return
        viewModelScope.launch {
            try {
                // Fall back to the stored session when the cached account has not loaded yet.
                val playlistKey = account.value?.playlistKey
                    ?: (session.account.first() ?: error("Missing playlist")).playlistKey
                if (favorites.isFav(playlistKey, item.type, item.id)) {
                    favorites.remove(playlistKey, item.type, item.id)
                } else {
                    favorites.add(FavoriteEntity(playlistKey, item.type, item.id, item.name, item.image))
                }
            } catch (e: Exception) {
                // Any failure here, including having no stored session, reaches the caller only as
                // this message.
                onError("Could not update favorite. Try again.")
            }
        }
    }

    private fun toggleFavorite(type: String, id: Int, title: String, icon: String?) {
        viewModelScope.launch {
            // Unlike the search toggle, this does nothing until the account has loaded.
            val playlistKey = account.value?.playlistKey ?: return@launch
            if (favorites.isFav(playlistKey, type, id)) {
                favorites.remove(playlistKey, type, id)
            } else {
                favorites.add(FavoriteEntity(playlistKey, type, id, title, icon))
            }
        }
    }

    private fun selectedCategoryCount(section: Section, categoryId: String?): Int {
        // A null category means the whole section, so the full list size is returned.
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
            // Uses the grouped map when this category has been loaded into it. Otherwise it counts
            // matches in the flat list, so the result is never null.
            Section.MOVIES -> _vodByCategory.value[categoryId]?.size ?: _state.value.vod.count { it.category_id == categoryId }
            Section.SERIES -> _seriesByCategory.value[categoryId]?.size ?: _state.value.series.count { it.category_id == categoryId }
            else -> 0
        }
    }

    fun setLiveViewMode(m: LiveViewMode) {
        _liveViewMode.value = m
    }
}
