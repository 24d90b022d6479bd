/*
 * Exposes the repository's downloads to the UI as a StateFlow, and passes pause, resume and cancel
 * by id, plus clear-all, straight to the repository.
 */
package com.lanvovia.iptv.ui.download

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvovia.iptv.data.db.DownloadEntity
import com.lanvovia.iptv.data.repo.DownloadRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

@HiltViewModel
class DownloadsViewModel @Inject constructor(
    private val repo: DownloadRepository,
) : ViewModel() {
    /**
     * Holds an empty list until the repository emits, and keeps collecting for 5 seconds after the
     * last subscriber leaves.
     */
    val downloads: StateFlow<List<DownloadEntity>> =
        repo.downloads.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun pause(id: String) { repo.pause(id) }
    fun resume(id: String) { repo.resume(id) }
    fun cancel(id: String) { repo.cancel(id) }
    fun clearAll() { repo.clearAll() }
}
