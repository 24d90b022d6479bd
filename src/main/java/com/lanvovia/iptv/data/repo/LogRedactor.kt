/*
 * Masks credentials in text before it is logged. The server function keeps only the scheme and
 * host and falls back to "server". The message function masks credential query values and the two
 * path segments after live, movie or series.
 */
package com.lanvovia.iptv.data.repo

import java.net.URI

object LogRedactor {
    fun server(raw: String): String {
        return runCatching {
            val uri = URI(raw)
            listOfNotNull(uri.scheme, uri.host).joinToString("://").ifBlank { "server" }
        }.getOrDefault("server")
    }

    fun message(raw: String): String {
        return raw
            .replace(Regex("(?i)(username|user|password|pass|token)=([^&\\s]+)"), "$1=***")
            .replace(Regex("(?i)/(live|movie|series)/[^/\\s]+/[^/\\s]+/"), "/$1/***/***/")
    }
}
