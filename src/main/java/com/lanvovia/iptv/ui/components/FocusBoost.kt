/*
 * Modifier that scales an element while it has focus and makes it a D-pad and click target,
 * keeping focus state for each element through composed and remember.
 */
package com.lanvovia.iptv.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.graphicsLayer

/**
 * Makes the element a D-pad target: it grows to [scale] while focused, the given requesters
 * replace the default neighbours, and a click, Enter or D-pad centre calls [onClick] (clickable
 * handles those keys). When the host is itself a button, this node takes D-pad focus and keys
 * while the host's own clickable keeps touch, so one press runs the action once. Disabled, it
 * neither takes focus nor clicks.
 */
fun Modifier.focusBoost(
    enabled: Boolean = true,
    scale: Float = 1.05f,
    inputFocusUp: FocusRequester? = null,
    inputFocusDown: FocusRequester? = null,
    inputFocusLeft: FocusRequester? = null,
    inputFocusRight: FocusRequester? = null,
    onClick: () -> Unit,
): Modifier = composed {
    // onFocusChanged writes this and the animation reads it, so gaining or losing focus recomposes
    // and animates the scale.
    var focused by remember { mutableStateOf(false) }
    // Example: with scale 1.05 the element animates from 1 to 1.05 on focus and back on blur; a
    // disabled element stays at 1.
    val current by animateFloatAsState(if (focused && enabled) scale else 1f, label = "focusBoost")
    graphicsLayer {
        scaleX = current
        scaleY = current
    }
        .focusProperties {
            inputFocusUp?.let { up = it }
            inputFocusDown?.let { down = it }
            inputFocusLeft?.let { left = it }
            inputFocusRight?.let { right = it }
        }
        .onFocusChanged { focused = it.isFocused }
        .clickable(enabled = enabled, onClick = onClick)
}
