/*
 * Composable checks of the current device, read from the configuration and the package manager.
 */
package com.lanvovia.iptv.ui.components

import android.content.pm.PackageManager
import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext

/** True on a TV: a television UI mode, or a device that declares leanback. */
@Composable
fun isTv(): Boolean {
    val configuration = LocalConfiguration.current
    val context = LocalContext.current
    // Masking keeps only the UI type bits, so night-mode bits in uiMode do not affect the
    // comparison.
    return (configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION ||
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
}

/** True from 600dp of width up (tablets, unfolded and landscape large screens). */
@Composable
fun isWide(): Boolean = LocalConfiguration.current.screenWidthDp >= 600
