package com.lanvovia.iptv.data.repo

data class Account(val server: String, val username: String, val password: String) {
    /**
     * Derived on every read from server and username only, so accounts differing just in password
     * share one key.
     */
    val playlistKey: String get() = playlistKeyFor(server, username)

    /** Identifies the playlist the way every per-playlist store keys it. */
    val id: String get() = playlistKey

    /** Every saved source is an Xtream line (an M3U link is read as its Xtream credentials). */
    val type: String get() = "xtream"
}
