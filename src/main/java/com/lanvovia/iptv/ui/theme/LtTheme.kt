/*
 * Sets the app's Material theme: a dark colour scheme whose roles all come from the Lt palette,
 * with Material's default typography and shapes.
 */
package com.lanvovia.iptv.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Material's dark scheme filled from the Lt tokens, so stock components match the app's colours. */
private val LtColorScheme = darkColorScheme(
    primary = Lt.purple,
    onPrimary = Color.White,
    primaryContainer = Lt.purpleLo,
    onPrimaryContainer = Lt.textHigh,
    secondary = Lt.purpleHi,
    onSecondary = Lt.bgRoot,
    background = Lt.bgRoot,
    onBackground = Lt.textHigh,
    surface = Lt.bgSurface,
    onSurface = Lt.textHigh,
    surfaceVariant = Lt.bgElevated,
    onSurfaceVariant = Lt.textMid,
    surfaceContainer = Lt.bgSurface,
    surfaceContainerHigh = Lt.bgElevated,
    surfaceContainerHighest = Lt.bgCard,
    error = Lt.danger,
    onError = Color.White,
    outline = Lt.strokeHi,
    outlineVariant = Lt.stroke,
)

/** The app's theme: always dark, built from Lt. */
@Composable
fun LtTheme(content: @Composable () -> Unit) {
    // There is no light scheme and no dynamic colour, so the system's dark-mode setting never
    // changes the look.
    MaterialTheme(colorScheme = LtColorScheme, content = content)
}
