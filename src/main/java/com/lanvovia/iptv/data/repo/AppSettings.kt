/*
 * Holds per-playlist player preferences as an immutable value, with defaults stored under the
 * playlist key "global".
 */
package com.lanvovia.iptv.data.repo

data class AppSettings(
    val playlistKey: String = "global",
    val resizeMode: String = "fill",
    val subtitleLanguage: String = "auto",
    val subtitleSize: String = "medium",
    val audioLanguage: String = "auto",
    val performanceMode: String = "balanced",
    val resumePlayback: Boolean = true,
)
