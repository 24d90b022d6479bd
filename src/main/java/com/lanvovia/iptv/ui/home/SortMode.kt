package com.lanvovia.iptv.ui.home

/** Sort modes, each with a display label. */
enum class SortMode(val label: String) {
    /**
     * Declaration order is the order the entries list them in.
     */
    ADDED("Date added"),
    NAME("Name"),
    RATING("Rating"),
}
