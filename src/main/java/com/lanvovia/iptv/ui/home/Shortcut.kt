package com.lanvovia.iptv.ui.home

/** A label with its item count. */
private data class Shortcut(
    val label: String,
    val count: Int,
)
