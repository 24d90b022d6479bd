/*
 * Radii rise from xs to xl; LtShape builds shapes from them.
 */
package com.lanvovia.iptv.ui.theme

import androidx.compose.ui.unit.dp

/** Corner radius tokens. */
object LtRadius {
    val xs = 6.dp
    val sm = 10.dp
    val md = 14.dp
    val lg = 20.dp
    val xl = 28.dp
}
