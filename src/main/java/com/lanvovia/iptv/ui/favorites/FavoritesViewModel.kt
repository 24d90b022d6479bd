/*
 * Turns the session's account into favorites state for the UI. Each account emission reads its
 * playlist key and restarts three DAO queries, for live, movie and series, which are merged into
 * one FavoritesUiState. Removal waits for the first non-null account and then deletes by that key,
 * the item's type and its stream id.
 */
package com.lanvovia.iptv.ui.favorites

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvovia.iptv.data.db.FavoriteDao
import com.lanvovia.iptv.data.db.FavoriteEntity
import com.lanvovia.iptv.data.repo.SessionRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class FavoritesViewModel @Inject constructor(
    private val favorites: FavoriteDao,
    private val session: SessionRepository,
) : ViewModel() {
    @OptIn(ExperimentalCoroutinesApi::class)
    val state: StateFlow<FavoritesUiState> = session.account.flatMapLatest { account ->
        val key = account?.playlistKey ?: return@flatMapLatest flowOf(FavoritesUiState())
        // combine emits only once all three lists have emitted, then again whenever any one of
        // them changes.
        combine(
            favorites.list(key, "live"),
            favorites.list(key, "movie"),
            favorites.list(key, "series"),
        ) { live, movies, series ->
            FavoritesUiState(live = live, movies = movies, series = series)
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), FavoritesUiState())

    fun removeFavorite(item: FavoriteEntity) {
        viewModelScope.launch {
            val key = session.account.first { it != null }?.playlistKey ?: return@launch
            favorites.remove(key, item.type, item.stream_id)
        }
    }
}
