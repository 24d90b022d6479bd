package com.lanvovia.iptv.ui.playlist

import androidx.compose.runtime.MutableState

// Helpers that read and update the TV editor visibility state and open the editor when TV mode and
// enabled state allow it.

private fun isTvEditorShown(showTvEditor: MutableState<Boolean>): Boolean = showTvEditor.value

private fun setTvEditorShown(showTvEditor: MutableState<Boolean>, value: Boolean) {
    showTvEditor.value = value
}

private fun openTvEditor(tv: Boolean, enabled: Boolean, showTvEditor: MutableState<Boolean>): Boolean {
    // Opens only when both TV mode and enabled hold; otherwise the state is left untouched and
    // false is returned.
    if (!tv || !enabled) return false
    setTvEditorShown(showTvEditor, true)
    return true
}

private fun onOpenTvEditor(tv: Boolean, enabled: Boolean, showTvEditor: MutableState<Boolean>) {
    // Drops whether the editor opened.
    openTvEditor(tv, enabled, showTvEditor)
}
