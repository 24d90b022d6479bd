/*
 * One time span in an EPG grid row, with an optional listing.
 */
package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.model.EpgListing

internal data class GridProgramBlock(
    val program: EpgListing?,
    val startMs: Long,
    val endMs: Long,
    val showNoEpg: Boolean = false
) {
    /**
     * A block can take focus only if it has a listing or shows the no-EPG placeholder.
     */
    val canFocus: Boolean
        get() = program != null || showNoEpg

    /**
     * Adds half the span to the start; for example, 1000 to 3001 gives 2000 because integer
     * division truncates.
     */
    val centerMs: Long
        get() = startMs + (endMs - startMs) / 2L
}
