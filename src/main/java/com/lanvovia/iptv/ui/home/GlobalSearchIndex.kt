/*
 * Records a completion flag and separate status strings for live, movie and series content.
 */
package com.lanvovia.iptv.ui.home

internal data class GlobalSearchIndex(
    val complete: Boolean = false,
    val liveStatus: String = "complete",
    val movieStatus: String = "complete",
    val seriesStatus: String = "complete"
)
