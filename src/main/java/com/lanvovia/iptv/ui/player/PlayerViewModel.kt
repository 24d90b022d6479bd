/*
 * Runs one playback screen. It reads navigation arguments from the saved state to decide whether a
 * download, series episode, live channel or movie is playing. A single init coroutine resolves a
 * playable URL and publishes everything the screen renders through one PlayerUiState flow. For
 * live channels it also keeps a mini guide: a window of neighbouring channels taken from a context
 * store and rebuilt whenever the playing channel or a favourite changes. The public actions read
 * the currentLive*, liveGuide* and favoritePlaylistKey fields that init fills in, and they cache
 * the playlist key on first use.
 */
package com.lanvovia.iptv.ui.player

import android.content.Context
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvovia.iptv.data.db.FavoriteDao
import com.lanvovia.iptv.data.db.FavoriteEntity
import com.lanvovia.iptv.data.db.HistoryDao
import com.lanvovia.iptv.data.db.HistoryEntity
import com.lanvovia.iptv.data.model.EpgListing
import com.lanvovia.iptv.data.model.LiveStream
import com.lanvovia.iptv.data.repo.AppSettings
import com.lanvovia.iptv.data.repo.DownloadRepository
import com.lanvovia.iptv.data.repo.IptvRepository
import com.lanvovia.iptv.data.repo.SessionRepository
import com.lanvovia.iptv.data.repo.SettingsRepository
import com.lanvovia.iptv.data.repo.UserFacingErrors
import com.lanvovia.iptv.player.PlayerEngine
import com.lanvovia.iptv.util.DeviceProfile
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.net.URLDecoder
import javax.inject.Inject
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@HiltViewModel
class PlayerViewModel @Inject constructor
(
    @ApplicationContext private val appContext: Context,
    state: SavedStateHandle,
    private val repo: IptvRepository,
    private val downloads: DownloadRepository,
    private val history: HistoryDao,
    private val favorites: FavoriteDao,
    private val session: SessionRepository,
    private val settings: SettingsRepository,
) : ViewModel()
{
    // Only this class writes the state, always by replacing or copying the whole value; the screen
    // observes the read-only ui view.
    private val _ui = MutableStateFlow(PlayerUiState())
    val ui: StateFlow<PlayerUiState> = _ui

    // The argument is URL-decoded as UTF-8, and its presence alone marks this session as download
    // playback.
    private val downloadId: String? = state.get<String>("downloadId")?.let { URLDecoder.decode(it, "UTF-8") }

    private val isDownload = downloadId != null
    // An ext argument marks a series episode, but a download id takes priority, so a route that
    // carries both is treated as a download.
    private val isEpisode = !isDownload && state.contains("ext")

    // Precedence is download, then episode, then the route's type with "live" as the default. For
    // example, a route with type=movie and no ext or downloadId gives "movie".
    private val type = when
    {
        isDownload -> "download"
        isEpisode  -> "episode"
        else       -> state.get<String>("type") ?: "live"
    }

    // Downloads and episodes are keyed by strings, so they keep 0 here. A missing or non-numeric
    // id such as "abc" also becomes 0, which turns canToggleFavorite off through its id > 0 check.
    private val id: Int = if (isEpisode || isDownload)
    {
        0
    }
    else
    {
        (state.get<String>("id") ?: "0").toIntOrNull() ?: 0
    }

    private val episodeId: String = if (isEpisode) state.get<String>("id") ?: "" else ""

    // The extension is only used when an episode has no local copy and must be streamed; it
    // defaults to mp4.
    private val ext     = state.get<String>("ext") ?: "mp4"
    private val name    = URLDecoder.decode(state.get<String>("name") ?: "", "UTF-8")
    // This is a getter, so it is recomputed on every call and follows currentLiveId after a
    // channel switch. Examples: a live channel 42 gives "live_42", a download "abc" gives
    // "download_abc", and a movie 7 gives "movie_7".
    private val subtitleMediaKey get() = "${type}_${downloadId ?: episodeId.ifBlank { currentLiveId.toString() }}"

    // Init replaces this with the account's playlist key, so settings reads made before the
    // account loads use "global".
    private var settingsPlaylistKey = "global"

    // These track the channel actually playing; switchLiveChannel changes them while id keeps the
    // value from the route.
    private var currentLiveId: Int = id
    private var currentLiveName: String = name
    private var currentLiveLogo: String? = null
    val lowMemoryMode: Boolean = DeviceProfile.isLowMemoryDevice(appContext)
    // This is the number of channels shown on each side of the current one, so the guide holds at
    // most 17 entries on low-memory devices and at most 41 otherwise.
    private val miniGuideSideWindow = if (lowMemoryMode) 8 else 20
    private var liveGuideSourceChannels: List<LiveStream> = emptyList()
    private var liveGuideEpgByChannel: Map<Int, List<EpgListing>> = emptyMap()
    // This local favourite set is updated beside every favourites write, so rebuilt guide windows
    // show the new state without querying each channel.
    private var liveGuideFavoriteIds: Set<Int> = emptySet()
    private var favoritePlaylistKey: String? = null

    // This is fixed from the route: only live channels or movies with a positive id qualify.
    val canToggleFavorite = !isEpisode && (type == "live" || type == "movie") && id > 0

    init
    {
        // Any exception thrown while reading the account, resolving the URL or checking favourites
        // lands in the catch, which clears loading and shows a playback error. On success the
        // whole state is replaced at once.
        viewModelScope.launch {
            try
            {
                val acct = session.account.first()
                settingsPlaylistKey = acct?.playlistKey ?: "global"
                // Live channels and episodes always start at 0. Other types look up a saved
                // position under their type and numeric id, and start at 0 when there is no row or
                // no account.
                val resume = if (type != "live" && !isEpisode && acct != null)
                {
                    history.get(acct.playlistKey, type, id)?.position_ms ?: 0L
                }
                else
                {
                    0L
                }

                val url = when (type)
                {
                    "download" -> downloads.requireLocalUri(downloadId ?: error("Missing download id"))
                    "episode" ->
                    {
                        if (episodeId.isBlank()) error("Missing episode id")
                        // A finished local download of the episode is preferred over streaming it.
                        downloads.localEpisodeUriIfReady(episodeId) ?: repo.seriesEpisodeUrl(episodeId, ext)
                    }
                    "live" -> repo.liveUrl(id, m3u8 = true)
                    "movie" -> downloads.localMovieUriIfReady(id) ?: run {
                        // A failed info request is swallowed. The extension then falls back from
                        // movie_data to info to "mp4", so playback is still attempted.
                        val info  = runCatching { repo.vodInfo(id) }.getOrNull()
                        val realExt = info?.movie_data?.container_extension
                            ?: info?.info?.container_extension
                            ?: "mp4"
                        repo.movieUrl(id, realExt)
                    }
                    else -> error("Unknown type: $type")
                }
                // A blank URL is raised as an error, so it becomes the same user-facing playback
                // error as a thrown one.
                if (url.isBlank()) error("Missing media URL")
                favoritePlaylistKey = acct?.playlistKey
                val isFav = if (!canToggleFavorite)
                {
                    false
                }
                else
                {
                    acct?.playlistKey?.let { key ->
                        favorites.isFav(key, type, id)
                    } ?: false
                }
                val liveGuideContext: LiveMiniGuideContext? = if (type == "live")
                {
                    // The guide context is looked up by playlist key and stream id; when it is
                    // absent, the guide shows only this channel.
                    LivePlayerMiniGuideContextStore.currentFor(acct?.playlistKey, id)
                }
                else
                {
                    null
                }

                val guideChannels = if (type == "live")
                {
                    liveGuideSourceChannels = liveGuideContext?.sourceChannels ?: emptyList()
                    liveGuideEpgByChannel = liveGuideContext?.epgByChannel ?: emptyMap()
                    liveGuideFavoriteIds = liveGuideContext?.favoriteIds ?: emptySet()
                    // The database answer overrides whatever favourite flag the context held for
                    // this channel.
                    liveGuideFavoriteIds = if (isFav) {
                        liveGuideFavoriteIds + id
                    } else {
                        liveGuideFavoriteIds - id
                    }
                    // The fallback is the context's own channel, or one built from the route name.
                    // Either way its favourite flag is forced to the database answer.
                    buildLiveMiniGuideWindow(
                        currentStreamId = id,
                        fallback = (liveGuideContext?.fallbackChannel
                            ?: LiveMiniGuideChannel(
                                streamId = id,
                                name = name,
                                isFavorite = isFav
                            )).copy(isFavorite = isFav),
                    )
                }
                else
                {
                    emptyList()
                }
                // The logo comes from the guide entry that matches the playing channel, and stays
                // null if no entry matches.
                currentLiveLogo = guideChannels.firstOrNull { it.streamId == id }?.logo
                _ui.value = PlayerUiState(
                    url = url,
                    title = name,
                    isLive = type == "live",
                    isLoading = false,
                    resumeMs = resume,
                    isFavorite = isFav,
                    canToggleFavorite = canToggleFavorite,
                    currentLiveStreamId = if (type == "live") id else null,
                    guideChannels = guideChannels,
                )
            }
            catch (e: Exception)
            {
                _ui.value = _ui.value.copy(
                    isLoading = false,
                    errorMessage = UserFacingErrors.playback(e, appContext),
                )
            }
        }
    }

    // The defaults read the currentLive fields, so calling this with no arguments describes the
    // channel now playing. A blank title is shown as "Live channel".
    private fun fallbackLiveMiniGuideChannel(
        streamId: Int = currentLiveId,
        title: String = currentLiveName,
        logo: String? = currentLiveLogo,
    ): LiveMiniGuideChannel
    {
        return LiveMiniGuideChannel(
            streamId = streamId,
            name = title.ifBlank { "Live channel" },
            logo = logo,
            isFavorite = streamId in liveGuideFavoriteIds,
        )
    }

    // The default fallback is only evaluated when the caller omits it.
    private fun buildLiveMiniGuideWindow(
        currentStreamId: Int,
        fallback: LiveMiniGuideChannel = fallbackLiveMiniGuideChannel(streamId = currentStreamId),
    ): List<LiveMiniGuideChannel>
    {
        // With no source list, or with the channel missing from it, the guide is a single fallback
        // entry. That entry is marked favourite if either its own flag or the local set says so.
        if (liveGuideSourceChannels.isEmpty())
        {
            return listOf(
                fallback.copy(isFavorite = fallback.isFavorite || fallback.streamId in liveGuideFavoriteIds),
            )
        }

        val currentIndex = liveGuideSourceChannels.indexOfFirst { it.stream_id == currentStreamId }
        if (currentIndex < 0)
        {
            return listOf(
                fallback.copy(isFavorite = fallback.isFavorite || fallback.streamId in liveGuideFavoriteIds),
            )
        }

        // For example, with 100 channels, the current one at index 5 and a window of 20, the slice
        // is 0 until 26, giving 26 entries. At index 90 the slice is 70 until 100.
        val start = (currentIndex - miniGuideSideWindow).coerceAtLeast(0)
        val end = (currentIndex + miniGuideSideWindow + 1).coerceAtMost(liveGuideSourceChannels.size)
        return liveGuideSourceChannels.subList(start, end).map(::toLiveMiniGuideChannel)
    }

    private fun toLiveMiniGuideChannel(stream: LiveStream): LiveMiniGuideChannel
    {
        val listings = liveGuideEpgByChannel[stream.stream_id].orEmpty()
        // The first listing flagged now_playing == 1 is treated as current; without a flag, the
        // first listing is used.
        val nowIndex = listings.indexOfFirst { it.now_playing == 1 }.let { if (it >= 0) it else 0 }
        val nowPlaying = listings.getOrNull(nowIndex)
        // The up-next entry is the listing after the current one. If there is none, it falls back
        // to index 1 when the current one is 0, and to index 0 otherwise. For example, with [A, B,
        // C] and C flagged, up next is A; with a single unflagged [A] there is no up next.
        val upNext = listings.getOrNull(nowIndex + 1)
            ?: listings.getOrNull(if (nowIndex == 0) 1 else 0)
        return LiveMiniGuideChannel(
            streamId = stream.stream_id,
            name = stream.name,
            logo = stream.stream_icon,
            nowTitle = nowPlaying?.title,
            nextTitle = upNext?.title,
            isFavorite = stream.stream_id in liveGuideFavoriteIds,
        )
    }

    // The current state is read from the database rather than from the UI flag, then flipped. If
    // no account is available, the coroutine returns without calling onResult.
    fun toggleFavorite(onResult: (isNowFav: Boolean) -> Unit)
    {
        if (!canToggleFavorite) return
        viewModelScope.launch {
            val playlistKey = favoritePlaylistKey ?: session.account.first()?.playlistKey ?: return@launch
            favoritePlaylistKey = playlistKey
            // For live playback the toggle targets the channel playing now, not the route id, and
            // only live entries store a logo.
            val streamId = if (type == "live") currentLiveId else id
            val streamName = if (type == "live") currentLiveName else name
            val streamLogo = if (type == "live") currentLiveLogo else null
            val cur = favorites.isFav(playlistKey, type, streamId)
            if (cur) favorites.remove(playlistKey, type, streamId)
            else favorites.add(FavoriteEntity(playlistKey, type, streamId, streamName, streamLogo))
            liveGuideFavoriteIds = if (cur)
            {
                liveGuideFavoriteIds - streamId
            }
            else
            {
                liveGuideFavoriteIds + streamId
            }
            // Only live playback rebuilds the guide; other types keep their existing list.
            _ui.value = _ui.value.copy(
                isFavorite = !cur,
                guideChannels = if (type != "live") _ui.value.guideChannels else buildLiveMiniGuideWindow(
                    currentStreamId = _ui.value.currentLiveStreamId ?: currentLiveId,
                    fallback = fallbackLiveMiniGuideChannel(),
                ),
            )
            onResult(!cur)
        }
    }

    // The URL is resolved first, so a failure leaves the playing channel and state untouched and
    // only calls onError with a fixed message.
    fun switchLiveChannel(channel: LiveMiniGuideChannel, onError: (String) -> Unit)
    {
        if (type != "live") return
        viewModelScope.launch {
            try
            {
                val url = repo.liveUrl(channel.streamId, m3u8 = true)
                if (url.isBlank()) error("Missing media URL")
                val playlistKey = favoritePlaylistKey ?: session.account.first()?.playlistKey
                favoritePlaylistKey = playlistKey
                // Without a playlist key, the channel's own favourite flag is trusted.
                val isFav = playlistKey?.let { favorites.isFav(it, "live", channel.streamId) } ?: channel.isFavorite
                currentLiveId = channel.streamId
                currentLiveName = channel.name
                currentLiveLogo = channel.logo
                liveGuideFavoriteIds = if (isFav)
                {
                    liveGuideFavoriteIds + channel.streamId
                }
                else
                {
                    liveGuideFavoriteIds - channel.streamId
                }
                // The update clears any earlier error, starts the new stream at 0 and enables the
                // favourite toggle in the state.
                _ui.value = _ui.value.copy(
                    url = url,
                    title = channel.name,
                    isLive = true,
                    isLoading = false,
                    errorMessage = null,
                    resumeMs = 0L,
                    isFavorite = isFav,
                    canToggleFavorite = true,
                    currentLiveStreamId = channel.streamId,
                    guideChannels = buildLiveMiniGuideWindow(
                        currentStreamId = channel.streamId,
                        fallback = channel.copy(isFavorite = isFav),
                    ),
                )
            }
            catch (_: Exception)
            {
                onError("This channel cannot be played right now. Try another channel.")
            }
        }
    }

    // This can target any channel in the guide. The screen's favourite flag only changes when that
    // channel is the one playing.
    fun toggleGuideFavorite(channel: LiveMiniGuideChannel, onResult: (isNowFav: Boolean) -> Unit)
    {
        if (type != "live") return
        viewModelScope.launch {
            val playlistKey = favoritePlaylistKey ?: session.account.first()?.playlistKey ?: return@launch
            favoritePlaylistKey = playlistKey
            val cur = favorites.isFav(playlistKey, "live", channel.streamId)
            if (cur) favorites.remove(playlistKey, "live", channel.streamId)
            else favorites.add(FavoriteEntity(playlistKey, "live", channel.streamId, channel.name, channel.logo))
            val isNowFav = !cur
            liveGuideFavoriteIds = if (isNowFav) {
                liveGuideFavoriteIds + channel.streamId
            } else {
                liveGuideFavoriteIds - channel.streamId
            }
            _ui.value = _ui.value.copy(
                isFavorite = if (_ui.value.currentLiveStreamId == channel.streamId) isNowFav else _ui.value.isFavorite,
                guideChannels = buildLiveMiniGuideWindow(
                    currentStreamId = _ui.value.currentLiveStreamId ?: currentLiveId,
                    fallback = fallbackLiveMiniGuideChannel(),
                ),
            )
            onResult(isNowFav)
        }
    }

    fun saveProgress(positionMs: Long, durationMs: Long)
    {
        // Only movie-like titles are saved; live channels, downloads and episodes keep no history.
        if (type == "live" || type == "download" || isEpisode) return
        // The save on leaving runs as the screen's ViewModel is cleared: it must outlive the scope.
        viewModelScope.launch(NonCancellable) {
            val acct = session.account.first() ?: return@launch
            // At 90% or more the title counts as watched and its resume position is reset.
            val completed = durationMs > 0 && positionMs.toDouble() / durationMs >= 0.90
            history.upsert(
                HistoryEntity(
                    playlist_key = acct.playlistKey,
                    type = type,
                    stream_id = id,
                    name = name,
                    icon = null,
                    position_ms = if (completed) 0 else positionMs,
                    duration_ms = durationMs,
                    watched = completed,
                )
            )
        }
    }

    // Subtitle choices are stored per playlist key and per media key, so each channel, movie,
    // episode or download keeps its own choice.
    fun savedSubtitleId(): String? = settings.savedSubtitleId(settingsPlaylistKey, subtitleMediaKey)

    fun saveSubtitleId(id: String?) = settings.saveSubtitleId(settingsPlaylistKey, subtitleMediaKey, id)

    // Values are AspectRatioFrameLayout resize modes: 0 = fit, 3 = fill, 4 = zoom.
    fun savedResizeMode(): Int = when (settings.read(settingsPlaylistKey).resizeMode)
    {
        "fit"  -> PlayerEngine.Resize.FIT
        "fill" -> PlayerEngine.Resize.FILL
        "zoom" -> PlayerEngine.Resize.ZOOM
        else   -> PlayerEngine.Resize.FILL
    }

    // Unknown modes are stored as "fill", which matches the default that savedResizeMode reads
    // back.
    fun saveResizeMode(mode: Int)
    {
        val str = when (mode)
        {
            PlayerEngine.Resize.FIT -> "fit"
            PlayerEngine.Resize.FILL -> "fill"
            PlayerEngine.Resize.ZOOM -> "zoom"
            else -> "fill"
        }
        settings.saveResizeMode(settingsPlaylistKey, str)
    }

    // Settings are read under the current key, which stays "global" until init has loaded the
    // account.
    fun playbackSettings(): AppSettings = settings.read(settingsPlaylistKey)
}
