/*
 * Three live-TV display modes, each with a label for display.
 */
package com.lanvovia.iptv.ui.home

enum class LiveViewMode(val label: String) {
    CHANNELS("Channels"),
    COLUMNS_EPG("Columns EPG"),
    GRID_EPG("Grid EPG")
}
