/*
 * Holds the current app settings in a state flow mirrored from the repository, and lets the UI
 * step each option through a fixed list of values or flip a flag. Every change goes through
 * update, which builds the new settings from the latest held value, hands them to the repository
 * keyed by that value's playlistKey, and sets the flow at once. Image-cache clearing is launched
 * in the view model's scope.
 */
package com.lanvovia.iptv.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvovia.iptv.data.repo.AppSettings
import com.lanvovia.iptv.data.repo.SettingsRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Exposes the app settings and cycles their values. */
@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val settingsRepo: SettingsRepository,
) : ViewModel() {

    /**
     * Default AppSettings are shown until the repository's first emission arrives.
     */
    private val _settings = MutableStateFlow(AppSettings())
    val settings: StateFlow<AppSettings> = _settings.asStateFlow()

    init {
        // Collection lasts for the view model's lifetime, and each emission overwrites the local
        // value, including values just set by update.
        viewModelScope.launch { settingsRepo.settings.collect { _settings.value = it } }
    }

    /**
     * For example, "zoom" wraps to "fill".
     */
    fun cycleResize() = update { it.copy(resizeMode = cycle(it.resizeMode, listOf("fill", "fit", "zoom"))) }
    fun cycleSubtitleLanguage() = update { it.copy(subtitleLanguage = cycle(it.subtitleLanguage, listOf("auto", "off", "en", "ar", "fr", "es"))) }
    fun cycleSubtitleSize() = update { it.copy(subtitleSize = cycle(it.subtitleSize, listOf("small", "medium", "large"))) }
    fun cycleAudioLanguage() = update { it.copy(audioLanguage = cycle(it.audioLanguage, listOf("auto", "en", "ar", "fr", "es"))) }
    fun cyclePerformanceMode() = update { it.copy(performanceMode = cycle(it.performanceMode, listOf("balanced", "low_memory", "quality"))) }
    fun toggleResumePlayback() = update { it.copy(resumePlayback = !it.resumePlayback) }

    /** Clears the image cache. */
    fun clearImageCache() {
        viewModelScope.launch { settingsRepo.clearImageCache() }
    }

    private fun update(transform: (AppSettings) -> AppSettings) {
        val cur = _settings.value
        val next = transform(cur)
        settingsRepo.update(cur.playlistKey) { next }
        // Setting the flow directly means the UI sees the change without waiting for the
        // repository to emit it back.
        _settings.value = next
    }

    // Moves to the next value, wrapping around; unknown values restart from the first entry's successor.
    private fun cycle(current: String, values: List<String>): String {
        val idx = values.indexOf(current).takeIf { it >= 0 } ?: 0
        // With three values, index 2 gives (2 + 1) % 3 = 0.
        return values[(idx + 1) % values.size]
    }
}
