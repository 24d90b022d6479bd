package com.lanvovia.iptv.ui.components

import androidx.compose.ui.Modifier

/**
 * Read-only flag for a text input, paired with the modifier to apply to it.
 */
data class TvTextInputGate(
    val readOnly: Boolean,
    val modifier: Modifier,
)
