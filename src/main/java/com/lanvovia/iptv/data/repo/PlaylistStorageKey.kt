/*
 * Builds storage keys from a playlist key: a lowercase hex SHA-256 digest, except "global", which
 * is kept as is, plus an older hashCode-based form.
 */
package com.lanvovia.iptv.data.repo

import java.security.MessageDigest

fun playlistStorageKey(playlistKey: String): String {
    if (playlistKey == "global") return "global"
    return MessageDigest.getInstance("SHA-256")
        .digest(playlistKey.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
}

fun legacyPlaylistStorageKey(playlistKey: String): String = playlistKey.hashCode().toString()
