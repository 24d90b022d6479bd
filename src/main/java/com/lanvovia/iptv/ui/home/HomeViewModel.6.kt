package com.lanvovia.iptv.ui.home

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvovia.iptv.IptvApp
import com.lanvovia.iptv.data.model.Category
import com.lanvovia.iptv.data.repo.Account
import com.lanvovia.iptv.data.repo.IptvRepository
import com.lanvovia.iptv.data.repo.UserFacingErrors
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

@HiltViewModel
class HomeViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val repo: IptvRepository,
    app: IptvApp,
) : ViewModel() {

    private val _state = MutableStateFlow(HomeUiState())
    private val account: StateFlow<Account?> = repo.account

    private fun loadCategoriesIfNeeded(): Job = viewModelScope.launch {
        try {
            // The section is captured before the suspending fetch, so logging and prewarming use
            // the section that was requested.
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
                // At most the first two categories are prewarmed: five categories load indices 0
                // and 1, one loads only itself, and an empty list loads nothing.
                val prewarmLimit = minOf(2, cats.size)
                for (i in 0 until prewarmLimit) {
                    val cat = cats[i]
                    when (s) {
                        Section.MOVIES -> loadVodCategory(cat.category_id)
                        Section.SERIES -> loadSeriesCategory(cat.category_id)
                        else -> Unit
                    }
                }
                // Only Live auto-selects, and only when nothing is active yet and at least one
                // category arrived.
                if (s == Section.LIVE && cats.isNotEmpty()) {
                    selectCategory(cats.first().category_id)
                }
            }
        } catch (e: Exception) {
            // Failures pass loading = false so the spinner never stays on after an error.
            handleCatalogFailure(e, false)
        }
    }

    private fun loadStreams(): Job = viewModelScope.launch {
        try {
            val s = _state.value.section
            // These sections have no catalog to fetch, so this only clears the loading flag.
            if (s == Section.HOME || s == Section.SEARCH || s == Section.DOWNLOADS || s == Section.FAVORITES || s == Section.PROFILE || s == Section.SETTINGS) {
                _state.value = _state.value.copy(loading = false)
                return@launch
            }
            _state.value = _state.value.copy(loading = true, error = null)
            val catId = _state.value.activeCategoryId
            when (s) {
                Section.LIVE -> {
                    // Without an active category, Live clears its list instead of fetching.
                    if (catId == null) {
                        _state.value = _state.value.copy(loading = false, streams = emptyList())
                        return@launch
                    }
                    val rows = repo.liveStreams(catId)
                    _state.value = _state.value.copy(loading = false, streams = rows)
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
        // Offline handling depends on this exact text from UserFacingErrors.catalog, so both must
        // change together or the downloads fallback stops triggering.
        if (message == "No internet connection.") {
            // With no account or no playlistKey, there is no local content and the error is shown
            // in place.
            val hasLocal = account.value?.playlistKey?.let {
                withContext(Dispatchers.IO) { repo.hasDownloads(it) }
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
        // Falls back to "All" when the id is null or missing from the stored categories.
        val name = _state.value.categories.firstOrNull { it.category_id == categoryId }?.category_name ?: "All"
        Log.d("Categories", "selected loaded section=${section.id} id=${categoryId ?: "all"} name=$name count=$count")
    }

    /**
     * Retry refetches only the streams for the current category, not the category list.
     */
    fun retry(): Job = loadStreams()

    fun reload() = switchSection(_state.value.section)
}
