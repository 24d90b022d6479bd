/*
 * Pairs one live channel with the list of program blocks that make up its EPG grid row.
 */
package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.model.LiveStream

internal data class GridEpgRowModel(
    val channel: LiveStream,
    val blocks: List<GridProgramBlock>
)
