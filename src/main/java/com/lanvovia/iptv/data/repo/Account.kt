package com.lanvovia.iptv.data.repo

data class Account(val server: String, val username: String, val password: String) {
    /**
     * Derived on every read from server and username only, so accounts differing just in password
     * share one key.
     */
    val playlistKey: String get() = playlistKeyFor(server, username)
}
