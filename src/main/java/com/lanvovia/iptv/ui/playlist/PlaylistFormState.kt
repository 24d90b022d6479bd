package com.lanvovia.iptv.ui.playlist

/** How the add form takes a playlist: Xtream server, username and password, or one Xtream-style M3U link. */
enum class PlaylistInputMode { XTREAM, M3U }

/** The add form's fields, and the progress of an add while [saving]: [progress] 0..1 and its [status] line. */
data class PlaylistFormState(
    val mode: PlaylistInputMode = PlaylistInputMode.XTREAM,
    val label: String = "",
    val server: String = "",
    val username: String = "",
    val password: String = "",
    val m3uUrl: String = "",
    val epgUrl: String = "",
    val error: String? = null,
    val saving: Boolean = false,
    val progress: Float = 0f,
    val status: String = "",
)

/** The line an add checks and saves. */
data class PlaylistCredentials(
    val label: String,
    val server: String,
    val username: String,
    val password: String,
)
