package com.lanvovia.iptv.ui.home

/**
 * Holds a count and status text; private, so usable only inside this file.
 */
private data class SearchIndexBuildResult(
    val count: Int,
    val status: String
)
