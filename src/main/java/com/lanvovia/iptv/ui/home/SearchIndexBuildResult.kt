package com.lanvovia.iptv.ui.home

/**
 * Holds a count and status text.
 */
data class SearchIndexBuildResult(
    val count: Int,
    val status: String
)
