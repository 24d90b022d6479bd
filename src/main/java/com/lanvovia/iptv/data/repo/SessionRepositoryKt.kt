@file:JvmName("SessionRepositoryKt")

package com.lanvovia.iptv.data.repo

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import java.util.Locale

internal val Context.dataStore by preferencesDataStore(name = "session")

/** Identifier for a playlist profile: trimmed, lower-cased server and trimmed username. */
fun playlistKeyFor(server: String, username: String): String =
    "${server.trim().trimEnd(*charArrayOf()).lowercase(Locale.ROOT)}|${username.trim()}"
