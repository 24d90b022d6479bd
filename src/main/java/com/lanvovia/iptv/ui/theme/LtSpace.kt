/*
 * Spacing steps rise from xs to xxl, then fixed named layout gaps; screen and section share one
 * value.
 */
package com.lanvovia.iptv.ui.theme

import androidx.compose.ui.unit.dp

/** Spacing tokens. */
object LtSpace {
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 24.dp
    val xxl = 36.dp

    val screen = 20.dp
    val screenWide = 28.dp
    val section = 20.dp
    val bottomNavClearance = 116.dp
}
