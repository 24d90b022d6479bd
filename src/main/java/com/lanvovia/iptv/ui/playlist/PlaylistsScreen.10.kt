package com.lanvovia.iptv.ui.playlist

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Locale is read once, so month names ignore later locale changes.
 */
private val DATE_FMT = SimpleDateFormat("d MMM yyyy", Locale.getDefault())

// Unset or non-positive timestamps render as a dash.
private fun formatDate(ms: Long): String =
    if (ms <= 0L) "—" else DATE_FMT.format(Date(ms))
