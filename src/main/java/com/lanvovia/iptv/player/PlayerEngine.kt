/*
 * Builds one ExoPlayer lazily, with HTTP timeouts, buffer sizes that differ for live and on-demand
 * streams, and decoder fallback, and relays its buffering/playing state, errors and an
 * unsupported-audio notice to every registered Listener. load creates the player on first use,
 * then either resumes the same URL or replaces the media item and prepares it. Track lists hand
 * out ids of the form group:track, which selectTrack parses back against the current tracks.
 * Failures caught by runCatching blocks are logged with a redacted message and reported to
 * listeners as a user-facing string. destroy releases the player and drops all listeners, after
 * which create or load builds a fresh player.
 */
package com.lanvovia.iptv.player

import android.content.Context
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import com.lanvovia.iptv.data.repo.LogRedactor
import com.lanvovia.iptv.data.repo.UserFacingErrors

/**
 * Wraps an ExoPlayer instance and forwards its state, errors and track info
 * to registered listeners.
 */
class PlayerEngine(private val context: Context) {

    /**
     * The single player instance: null before create and after destroy, so every method reads it
     * through a safe call or an early return.
     */
    private var player: ExoPlayer? = null
    /**
     * load compares the requested URL against this to choose between resuming and reloading;
     * destroy clears it.
     */
    private var currentUrl: String? = null
    private var currentIsLive: Boolean = true
    private val listeners = mutableListOf<Listener>()
    /**
     * Keeps the unsupported-audio notice to at most one per loaded URL; load resets it whenever a
     * new URL is loaded.
     */
    private var audioUnsupportedNotified = false

    /**
     * An existing player is returned unchanged, so isLive shapes the buffer settings only on the
     * first call after construction or destroy.
     */
    fun create(isLive: Boolean): ExoPlayer {
        player?.let { return it }
        currentIsLive = isLive

        // Cross-protocol redirects let an http URL redirect to https or the reverse; connecting
        // may take up to 15 s and each read up to 30 s.
        val http = DefaultHttpDataSource.Factory()
            .setUserAgent("LibertyTV/1.0 (Android)")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(30_000)

        // DefaultDataSource sends http(s) URIs through the configured HTTP factory and handles
        // local schemes such as file or content itself.
        val ds = DefaultDataSource.Factory(context, http)
        val mediaSourceFactory = DefaultMediaSourceFactory(context)
            .setDataSourceFactory(ds)

        // Live streams keep 5–15 s buffered and on-demand 30–60 s; playback starts once 1.5 s is
        // buffered, or 2.5 s after a rebuffer.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                /* minBufferMs = */ if (isLive) 5_000 else 30_000,
                /* maxBufferMs = */ if (isLive) 15_000 else 60_000,
                /* bufferForPlaybackMs = */ 1500,
                /* bufferForPlaybackAfterRebufferMs = */ 2500
            )
            .build()

        // Decoder fallback lets another decoder be tried when the first fails to initialise;
        // PREFER ranks extension renderers ahead of built-in ones when any are present.
        val renderersFactory = DefaultRenderersFactory(context)
            .setEnableDecoderFallback(true)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)

        val p = ExoPlayer.Builder(context, renderersFactory)
            .setMediaSourceFactory(mediaSourceFactory)
            .setLoadControl(loadControl)
            .build()

        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // loading is true only in STATE_BUFFERING, so idle and ended both report
                // loading=false.
                val buffering = state == Player.STATE_BUFFERING
                listeners.forEach { it.onState(buffering, p.isPlaying) }
            }
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                listeners.forEach { it.onState(p.playbackState == Player.STATE_BUFFERING, isPlaying) }
            }
            override fun onPlayerError(error: PlaybackException) {
                // Log the symbolic error name plus the redacted message so a failed
                // channel leaves a diagnosable trail in logcat; the UI gets a
                // user-facing message instead.
                val diag = "${error.errorCodeName}: ${LogRedactor.message(error.message ?: "Playback failed")}"
                Log.e("Player", diag)
                listeners.forEach {
                    it.onError(UserFacingErrors.playback(error, context))
                }
            }
            override fun onTracksChanged(tracks: Tracks) {
                // ExoPlayer falls back silently to a track it CAN render,
                // so an unsupported audio codec otherwise plays video with no
                // sound and no explanation. Detect it and tell the user once.
                if (audioUnsupportedNotified) return
                val audioGroups = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
                // Example: two audio groups whose tracks are all unsupported trigger the notice;
                // one supported track in any group suppresses it; a stream with no audio groups
                // never triggers it.
                if (audioGroups.isNotEmpty() &&
                    audioGroups.none { g -> (0 until g.length).any(g::isTrackSupported) }
                ) {
                    audioUnsupportedNotified = true
                    listeners.forEach {
                        it.onInfo("Audio codec is not supported on this device.")
                    }
                }
            }
        })

        player = p
        return p
    }

    fun load(url: String, isLive: Boolean, resumePositionMs: Long = 0L) {
        val p = player ?: create(isLive)

        // Same media is still loaded and prepared: resume it instead of reloading.
        if (currentUrl == url && p.currentMediaItem != null && p.playbackState != Player.STATE_IDLE) {
            runCatching {
                // Only playWhenReady is set here; no seek is made, so resumePositionMs has no
                // effect on this path.
                p.playWhenReady = true
                listeners.forEach { it.onState(p.playbackState == Player.STATE_BUFFERING, p.isPlaying) }
            }.onFailure(::reportLoadFailure)
            return
        }

        // These fields change before any player call, so the next load of this URL takes the
        // resume path only if this one left a prepared, non-idle player.
        currentUrl = url
        currentIsLive = isLive
        audioUnsupportedNotified = false
        runCatching {
            // stop then clearMediaItems leaves the player idle and empty before the new item is
            // set.
            p.stop()
            p.clearMediaItems()
            p.setMediaItem(MediaItem.fromUri(url))
            // The seek is queued before prepare and only for on-demand media; live streams start
            // at their default position.
            if (!isLive && resumePositionMs > 0) {
                p.seekTo(resumePositionMs)
            }
            p.prepare()
            p.playWhenReady = true
            // Listeners see a loading state at once, before ExoPlayer reports its own buffering
            // change.
            listeners.forEach { it.onState(true, false) }
            Log.d("Player", "load start live=$isLive resumeMs=$resumePositionMs")
        }.onFailure(::reportLoadFailure)
    }

    fun position(): Long = player?.currentPosition ?: 0
    /**
     * Without a player both report 0; duration also maps unknown values, which are not positive,
     * to 0.
     */
    fun duration(): Long = player?.duration?.takeIf { it > 0 } ?: 0

    fun isPlaying(): Boolean = player?.isPlaying == true

    fun togglePlay() {
        val p = player ?: return
        runCatching {
            if (p.isPlaying) p.pause() else p.play()
        }.onFailure(::reportLoadFailure)
    }

    fun seekBy(deltaMs: Long) {
        val p = player ?: return
        runCatching {
            // Rewinds are clamped at 0; for example, position 3 000 with delta -10 000 seeks to 0.
            val target = (p.currentPosition + deltaMs).coerceAtLeast(0)
            p.seekTo(target)
        }.onFailure(::reportLoadFailure)
    }

    fun seekTo(positionMs: Long) {
        val p = player ?: return
        runCatching {
            p.seekTo(positionMs.coerceAtLeast(0))
        }.onFailure(::reportLoadFailure)
    }

    fun setSpeed(rate: Float) {
        runCatching { player?.setPlaybackSpeed(rate) }
    }

    fun pause() {
        runCatching { player?.pause() }.onFailure(::reportLoadFailure)
    }

    fun play() {
        runCatching { player?.play() }.onFailure(::reportLoadFailure)
    }

    data class TrackInfo(val id: String, val label: String, val isSelected: Boolean)

    fun audioTracks(): List<TrackInfo> = listTracks(C.TRACK_TYPE_AUDIO)
    fun subtitleTracks(): List<TrackInfo> = listTracks(C.TRACK_TYPE_TEXT)

    /**
     * Only supported tracks are listed; the id records the group index in currentTracks.groups and
     * the track index inside it, e.g. the second track of the first group gets id "0:1".
     */
    private fun listTracks(trackType: Int): List<TrackInfo> {
        val p = player ?: return emptyList()
        val out = mutableListOf<TrackInfo>()
        p.currentTracks.groups.forEachIndexed { gIdx, group ->
            if (group.type != trackType) return@forEachIndexed
            for (tIdx in 0 until group.length) {
                if (!group.isTrackSupported(tIdx)) continue
                val format = group.getTrackFormat(tIdx)
                val name = format.label?.takeIf { it.isNotBlank() }
                // Language "und" is dropped; label "Main" with language "en" becomes "Main · en",
                // and with neither present the fallback reads "Track 1.2" for id "0:1".
                val language = format.language?.takeIf { it.isNotBlank() && it != "und" }
                val displayLabel = listOfNotNull(name, language).joinToString(" · ")
                    .ifBlank { "Track ${gIdx + 1}.${tIdx + 1}" }
                out += TrackInfo(
                    id = "$gIdx:$tIdx",
                    label = displayLabel,
                    isSelected = group.isTrackSelected(tIdx)
                )
            }
        }
        return out
    }

    fun selectTrack(trackType: Int, id: String?) {
        val p = player ?: return
        // A null id disables the whole track type, which is how subtitles are switched off.
        if (id == null) {
            p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(trackType, true)
                .build()
            return
        }
        // Ids that do not yield exactly two integers, such as "1:x" or "1:2:3", are ignored, as is
        // a group index past the current groups.
        val parts = id.split(":").mapNotNull { it.toIntOrNull() }
        if (parts.size != 2) return
        val gIdx = parts[0]
        val tIdx = parts[1]
        val group = p.currentTracks.groups.getOrNull(gIdx) ?: return
        val override = TrackSelectionOverride(group.mediaTrackGroup, tIdx)
        // Re-enables the type and replaces any earlier override of it, so picking a subtitle after
        // switching subtitles off turns them back on.
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(trackType, false)
            .clearOverridesOfType(trackType)
            .addOverride(override)
            .build()
    }

    /**
     * The id is non-null here, so audio can be switched between tracks but never disabled through
     * this method.
     */
    fun selectAudio(id: String) = selectTrack(C.TRACK_TYPE_AUDIO, id)
    fun selectSubtitle(id: String?) = selectTrack(C.TRACK_TYPE_TEXT, id)

    /** Applies the user's saved language preferences to the track selector. */
    fun applyLanguagePreferences(audioLanguage: String?, subtitleLanguage: String?) {
        val p = player ?: return
        // Fail soft so a bad language preference can't break playback.
        runCatching {
        var b = p.trackSelectionParameters.buildUpon()
        // Blank or "auto" leaves the preferred audio language as it was.
        val audio = audioLanguage?.takeIf { it.isNotBlank() && it != "auto" }
        val subtitle = subtitleLanguage?.takeIf { it.isNotBlank() }
        if (audio != null) b = b.setPreferredAudioLanguage(audio)
        // Subtitle "auto" or absent keeps the current setting, "off" disables text tracks, and any
        // other value enables them with that preferred language.
        when {
            subtitle == null || subtitle == "auto" -> Unit
            subtitle == "off" -> b = b.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            else -> b = b.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .setPreferredTextLanguage(subtitle)
        }
        p.trackSelectionParameters = b.build()
        }
    }

    /**
     * Duplicates are not filtered, so a listener added twice receives each event twice; remove
     * drops one occurrence.
     */
    fun addListener(l: Listener) {
        listeners.add(l)
    }

    fun removeListener(l: Listener) {
        listeners.remove(l)
    }

    fun destroy() {
        // Release can throw during teardown; catch and log so it can't crash
        // the caller, then drop all references regardless.
        runCatching {
            // The video surface is detached before release so the player stops rendering to it.
            player?.clearVideoSurface()
            player?.release()
        }.onFailure { error ->
            // Log only the redacted message; the raw one can embed the stream URL.
            android.util.Log.w("Player", "release failed: ${LogRedactor.message(error.message ?: "unknown")}")
        }
        // These resets run whether or not release threw; listeners are cleared too, so callers
        // must re-register after destroy.
        player = null
        currentUrl = null
        listeners.clear()
    }

    /**
     * Returns null before create and after destroy.
     */
    fun get(): ExoPlayer? = player

    /**
     * Shared handler for failures caught in load and the transport and seek methods; it logs the
     * redacted message and sends each listener the user-facing text.
     */
    private fun reportLoadFailure(error: Throwable) {
        val diag = LogRedactor.message(error.message ?: "Playback failed")
        Log.e("Player", "safe playback failure: $diag")
        listeners.forEach { it.onError(UserFacingErrors.playback(error, context)) }
    }

    interface Listener {
        /**
         * Every callback has an empty default body, so an implementer overrides only the events it
         * needs.
         */
        fun onProgress(positionMs: Long, durationMs: Long, bufferedMs: Long) {}
        fun onState(loading: Boolean, playing: Boolean) {}
        fun onError(msg: String) {}
        fun onInfo(msg: String) {}
    }

    /**
     * Aliases for AspectRatioFrameLayout resize modes.
     */
    object Resize {
        const val FIT = AspectRatioFrameLayout.RESIZE_MODE_FIT
        const val FILL = AspectRatioFrameLayout.RESIZE_MODE_FILL
        const val ZOOM = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
    }
}
