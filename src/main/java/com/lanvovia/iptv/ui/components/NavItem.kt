/*
 * Bundles an id, a text label and a vector icon as one immutable value.
 */
package com.lanvovia.iptv.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

data class NavItem(
    val id: String,
    val label: String,
    val icon: ImageVector,
)
