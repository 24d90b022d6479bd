package com.lanvovia.iptv.ui.playlist

import android.net.Uri
import java.text.SimpleDateFormat
import java.util.Locale

private const val XTREAM_M3U_HELP_TEXT =
    "Raw M3U playlists are not supported yet. Use Xtream credentials or an Xtream-style M3U link containing username and password."

private val DATE_FMT = SimpleDateFormat("d MMM yyyy", Locale.getDefault())

private fun PlaylistFormState.canSubmit(): Boolean {
    if (label.isBlank()) return false
    return when (mode) {
        PlaylistInputMode.XTREAM -> server.isNotBlank() && username.isNotBlank() && password.isNotBlank()
        PlaylistInputMode.M3U -> m3uUrl.isNotBlank()
    }
}

internal fun PlaylistFormState.toCredentials(): PlaylistCredentials {
    val cleanLabel = label.trim().ifBlank { throw IllegalArgumentException("Name is required") }
    return when (mode) {
        PlaylistInputMode.XTREAM -> {
            if (server.isBlank() || username.isBlank() || password.isBlank()) {
                throw IllegalArgumentException("Server URL, username and password are required")
            }
            PlaylistCredentials(
                label = cleanLabel,
                server = normalizeServer(server),
                username = username.trim(),
                password = password
            )
        }

        PlaylistInputMode.M3U -> {
            val parsed = parseXtreamM3u(m3uUrl)
            PlaylistCredentials(
                label = cleanLabel,
                server = parsed.server,
                username = parsed.username,
                password = parsed.password
            )
        }
    }
}

internal fun normalizeServer(raw: String): String {
    val trimmed = raw.trim()
    val withScheme = if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
        trimmed
    } else {
        "http://$trimmed"
    }
    return withScheme.trimEnd(*charArrayOf())
}

private fun parseXtreamM3u(raw: String): PlaylistCredentials {
    val normalized = normalizeServer(raw)
    val uri = Uri.parse(normalized)
    val username = uri.getQueryParameter("username")?.takeIf { it.isNotBlank() }
    val password = uri.getQueryParameter("password")?.takeIf { it.isNotBlank() }
    if (username == null || password == null) {
        throw IllegalArgumentException(XTREAM_M3U_HELP_TEXT)
    }
    val scheme = uri.scheme ?: "http"
    val authority = uri.encodedAuthority
        ?: throw IllegalArgumentException("Xtream/M3U link is invalid")
    val path = uri.path.orEmpty()
    val basePath = when {
        path.endsWith("", ignoreCase = true) -> path.removeSuffix("")
        path.endsWith("/player_api.php", ignoreCase = true) -> path.removeSuffix("/player_api.php")
        else -> path.substringBeforeLast("/", missingDelimiterValue = "")
    }.trimEnd(*charArrayOf())
    val serverUrl = "$scheme://$authority$basePath".trimEnd(*charArrayOf())
    return PlaylistCredentials(
        label = "",
        server = serverUrl,
        username = username,
        password = password
    )
}
