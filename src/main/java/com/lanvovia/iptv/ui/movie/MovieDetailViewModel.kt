/*
 * Holds the state for one movie's detail page, keyed by the id and name from navigation arguments.
 * init starts a lifelong observation of the movie's download, then calls load, which fills the
 * same MutableStateFlow with vod info, the favourite flag and recommendations. The favourite and
 * download actions read that state, so they use loaded info when present and the navigation values
 * otherwise.
 */
package com.lanvovia.iptv.ui.movie

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvovia.iptv.data.db.FavoriteDao
import com.lanvovia.iptv.data.db.FavoriteEntity
import com.lanvovia.iptv.data.repo.DownloadRepository
import com.lanvovia.iptv.data.repo.IptvRepository
import com.lanvovia.iptv.data.repo.SessionRepository
import com.lanvovia.iptv.data.repo.UserFacingErrors
import dagger.hilt.android.lifecycle.HiltViewModel
import java.net.URLDecoder
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Movie detail: vod info, favourite, the movie's download and movies of the same category. */
@HiltViewModel
class MovieDetailViewModel @Inject constructor(
    state: SavedStateHandle,
    private val repo: IptvRepository,
    private val downloads: DownloadRepository,
    private val favorites: FavoriteDao,
    private val session: SessionRepository,
) : ViewModel() {
    /**
     * A missing or non-numeric "id" argument becomes 0.
     */
    private val id: Int = state.get<String>("id")?.toIntOrNull() ?: 0
    /**
     * URL-decoded, so "The+Matrix%3A+Reloaded" becomes "The Matrix: Reloaded"; a missing argument
     * gives an empty name.
     */
    private val name: String = URLDecoder.decode(state.get<String>("name") ?: "", "UTF-8")
    private val _ui = MutableStateFlow(MovieDetailUiState(id = id, name = name))
    val ui: StateFlow<MovieDetailUiState> = _ui

    init {
        viewModelScope.launch {
            // Lives as long as the ViewModel and copies each download update into the state,
            // independent of load.
            downloads.observeMovie(id).collect { _ui.value = _ui.value.copy(download = it) }
        }
        load()
    }

    fun load() {
        // Set before launching so the screen switches to the spinner at once, including on Retry.
        _ui.value = _ui.value.copy(loading = true, error = null)
        viewModelScope.launch {
            try {
                val info = repo.vodInfo(id)
                val key = session.account.first()?.playlistKey
                // Without an account or playlist key the movie counts as not a favourite.
                val fav = key?.let { favorites.isFav(it, "movie", id) } ?: false
                // Details are published before recommendations are fetched, so the page shows
                // without waiting for them.
                _ui.value = _ui.value.copy(loading = false, info = info, isFavorite = fav)
                // Recommendations are the other movies of this one's category; a failure leaves none.
                val categoryId = info.movie_data?.category_id ?: return@launch
                // Drops this movie and keeps at most 20; runCatching keeps a recommendation
                // failure from reaching the catch below.
                val recs = runCatching { repo.vodStreams(categoryId).filter { it.stream_id != id }.take(20) }
                _ui.value = _ui.value.copy(recommendations = recs.getOrDefault(emptyList()))
            } catch (e: Exception) {
                // A failure of vod info, account or favourite lookup ends here as a user-facing
                // message.
                _ui.value = _ui.value.copy(loading = false, error = UserFacingErrors.catalog(e))
            }
        }
    }

    fun toggleFavorite() {
        viewModelScope.launch {
            // No account means no playlist key to store the favourite under, so the toggle does
            // nothing.
            val key = session.account.first()?.playlistKey ?: return@launch
            // Reads the stored flag rather than the UI's, so the toggle flips whatever the
            // database holds.
            val cur = favorites.isFav(key, "movie", id)
            if (cur) favorites.remove(key, "movie", id)
            else favorites.add(FavoriteEntity(key, "movie", id, name, _ui.value.info?.info?.movie_image))
            _ui.value = _ui.value.copy(isFavorite = !cur)
        }
    }

    fun download() {
        val info = _ui.value.info
        // Prefers loaded info: ext from movie_data then info, title from info then the navigation
        // name. durationMs converts positive seconds, so 5400 gives 5_400_000; zero, negative or
        // missing gives null.
        downloads.downloadMovie(
            streamId = id,
            ext = info?.movie_data?.container_extension ?: info?.info?.container_extension,
            title = info?.info?.name ?: name,
            image = info?.info?.movie_image,
            durationMs = info?.info?.duration_secs?.takeIf { it > 0 }?.times(1000L),
        )
    }

    /**
     * With no observed download these do nothing.
     */
    fun pause() { _ui.value.download?.let { downloads.pause(it.download_id) } }
    fun resume() { _ui.value.download?.let { downloads.resume(it.download_id) } }
    fun cancel() { _ui.value.download?.let { downloads.cancel(it.download_id) } }
}
