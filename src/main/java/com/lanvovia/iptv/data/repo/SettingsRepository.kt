/*
 * Stores player settings per playlist in a private SharedPreferences file, with each key prefixed
 * by a storage form of the account's playlist key, or of "global" when there is no account. Reads
 * try the current key, then the legacy key, then a fixed default. Writes use only the current key.
 * The settings flow re-reads once for each account emission, and update rewrites all six fields
 * together.
 */
package com.lanvovia.iptv.data.repo

import android.content.Context
import android.content.SharedPreferences
import coil.Coil
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

@Singleton
class SettingsRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val session: SessionRepository,
) {
    private val prefs = context.getSharedPreferences("libertytv_settings", Context.MODE_PRIVATE)

    // Re-reads the settings whenever `session.account` emits, scoped to that account's playlist key.
    @OptIn(ExperimentalCoroutinesApi::class)
    val settings: Flow<AppSettings> = session.account
        .flatMapLatest { account -> flow { emit(read(account?.playlistKey ?: GLOBAL_KEY)) } }

    /**
     * Emits only when the account changes; a write to prefs does not emit here.
     */
    val activePlaylistKey: Flow<String> =
        session.account.map { it?.playlistKey ?: GLOBAL_KEY }

    /**
     * The first argument is the playlist key itself; each other field falls back to its default
     * when unset under both keys, e.g. "fill" for resize mode.
     */
    fun read(playlistKey: String): AppSettings = AppSettings(
        playlistKey,
        resizeMode = getString(playlistKey, "resize_mode", "fill"),
        subtitleLanguage = getString(playlistKey, "subtitle_language", "auto"),
        subtitleSize = getString(playlistKey, "subtitle_size", "medium"),
        audioLanguage = getString(playlistKey, "audio_language", "auto"),
        performanceMode = getString(playlistKey, "performance_mode", "balanced"),
        resumePlayback = getBoolean(playlistKey, "resume_playback", true),
    )

    fun update(playlistKey: String, transform: AppSettings.() -> AppSettings) {
        // Reading before transforming keeps the fields the lambda doesn't change, including values
        // found only under the legacy key.
        val next = read(playlistKey).transform()
        // Writing all six under key() copies any legacy-only values to the current key, so later
        // reads no longer need the fallback.
        prefs.edit()
            .putString(key(playlistKey, "resize_mode"), next.resizeMode)
            .putString(key(playlistKey, "subtitle_language"), next.subtitleLanguage)
            .putString(key(playlistKey, "subtitle_size"), next.subtitleSize)
            .putString(key(playlistKey, "audio_language"), next.audioLanguage)
            .putString(key(playlistKey, "performance_mode"), next.performanceMode)
            .putBoolean(key(playlistKey, "resume_playback"), next.resumePlayback)
            .apply()
    }

    fun saveResizeMode(playlistKey: String, resizeMode: String) =
        prefs.edit().putString(key(playlistKey, "resize_mode"), resizeMode).apply()

    /**
     * A null id is stored as "__off__" so an explicit "off" still counts as a stored value and
     * hides any legacy entry for the same media.
     */
    fun saveSubtitleId(playlistKey: String, mediaKey: String, id: String?) =
        prefs.edit().putString(key(playlistKey, "subtitle_$mediaKey"), id ?: "__off__").apply()

    /**
     * Both an "__off__" entry and no entry at all return null.
     */
    fun savedSubtitleId(playlistKey: String, mediaKey: String): String? =
        (prefs.getString(key(playlistKey, "subtitle_$mediaKey"), null)
            ?: prefs.getString(legacyKey(playlistKey, "subtitle_$mediaKey"), null))
            ?.takeIf { it != "__off__" }

    /**
     * The result comes only from deleting the disk directory; a failure while clearing the memory
     * cache is caught and dropped.
     */
    suspend fun clearImageCache(): Result<Boolean> = withContext(Dispatchers.IO) {
        runCatching { Coil.imageLoader(context).memoryCache?.clear() }
        runCatching { File(context.cacheDir, "image_cache").deleteRecursively() }
    }

    private fun getString(playlistKey: String, name: String, default: String): String =
        prefs.getString(key(playlistKey, name), null)
            ?: prefs.getString(legacyKey(playlistKey, name), null)
            ?: default

    /**
     * contains() is checked first because getBoolean has no null result to chain with the elvis
     * operator.
     */
    private fun getBoolean(playlistKey: String, name: String, default: Boolean): Boolean = when {
        prefs.contains(key(playlistKey, name)) -> prefs.getBoolean(key(playlistKey, name), default)
        prefs.contains(legacyKey(playlistKey, name)) -> prefs.getBoolean(legacyKey(playlistKey, name), default)
        else -> default
    }

    private fun key(playlistKey: String, name: String) = "${playlistStorageKey(playlistKey)}_$name"

    // Read-only fallback for values stored under the legacy storage key; writes always go to key().
    private fun legacyKey(playlistKey: String, name: String) =
        "${legacyPlaylistStorageKey(playlistKey)}_$name"

    companion object {
        /**
         * Used as the playlist key whenever the session has no account.
         */
        const val GLOBAL_KEY = "global"
    }
}
