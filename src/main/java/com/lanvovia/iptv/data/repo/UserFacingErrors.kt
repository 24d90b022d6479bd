/*
 * Maps login, catalog, playback, search and download failures to fixed user-facing messages. Each
 * mapper flattens the throwable and its causes into redacted text with safeText, then picks a
 * message by ordered substring checks and by whether the chain holds an IOException. The first
 * matching branch wins. When a Context is passed, hasNetwork lets auth, catalog and playback
 * report NO_INTERNET if the device has no connection.
 */
package com.lanvovia.iptv.data.repo

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.sequences.Sequence
import kotlin.sequences.sequence

object UserFacingErrors {
    const val INVALID_LOGIN = "Invalid playlist login. Please check your server, username, or password."
    const val PROVIDER_UNREACHABLE = "Provider server is currently unreachable. Try again later."
    const val PLAYLIST_SOURCE_FAILED = "This playlist source could not be loaded. Please check the playlist link or contact your provider."
    const val PLAYLIST_EXPIRED = "Your playlist has expired. Please contact your provider."
    const val STREAM_UNAVAILABLE = "This stream is not available from your provider."
    const val FILE_NOT_FOUND = "File not found, download again."
    const val NO_INTERNET = "No internet connection."
    const val NO_INTERNET_NO_DOWNLOADS = "No internet connection and no downloaded content available."
    const val UNSUPPORTED_DOWNLOAD = "Offline download is not supported for this stream format."

    fun hasNetwork(context: Context): Boolean {
        // A missing service, or one that is not a ConnectivityManager, counts as offline.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = manager.activeNetwork ?: return false
            val capabilities = manager.getNetworkCapabilities(network) ?: return false
            // Only the INTERNET capability is required, not VALIDATED.
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } else {
            @Suppress("DEPRECATION")
            val info = manager.activeNetworkInfo
            // On older releases, a null active network gives false, and a connection still being
            // set up counts as online.
            info?.isConnectedOrConnecting == true
        }
    }

    fun isNetworkError(error: Throwable?): Boolean {
        val chain = error ?: return false
        // Every listed type is an IOException subclass, so any IOException anywhere in the chain
        // makes this true, including one wrapped as the cause of another exception.
        return chain.causeChain().any { cause ->
            cause is UnknownHostException ||
                cause is SocketTimeoutException ||
                cause is ConnectException ||
                cause is NoRouteToHostException ||
                cause is IOException
        }
    }

    fun auth(error: Throwable, context: Context? = null): String {
        val safeText = safeText(error).lowercase()
        return when {
            // This branch applies only when a context is given, the device is offline and the
            // chain holds an IOException.
            context != null && !hasNetwork(context) && isNetworkError(error) -> NO_INTERNET
            "expired" in safeText -> PLAYLIST_EXPIRED
            "invalid playlist login" in safeText ||
                "invalid credentials" in safeText ||
                "auth" in safeText ||
                "login" in safeText -> INVALID_LOGIN
            // Text checks come first, so an IOException whose message says "login failed" yields
            // INVALID_LOGIN, not PROVIDER_UNREACHABLE.
            isNetworkError(error) -> PROVIDER_UNREACHABLE
            else -> PLAYLIST_SOURCE_FAILED
        }
    }

    fun catalog(error: Throwable, context: Context? = null): String {
        val safeText = safeText(error).lowercase()
        return when {
            context != null && !hasNetwork(context) && isNetworkError(error) -> NO_INTERNET
            "expired" in safeText -> PLAYLIST_EXPIRED
            "invalid" in safeText && ("credential" in safeText || "login" in safeText) -> INVALID_LOGIN
            // If nothing earlier matches, the fallback shows only the redacted top-level message,
            // not the joined cause text.
            isNetworkError(error) -> PROVIDER_UNREACHABLE
            "m3u" in safeText || "playlist" in safeText -> PLAYLIST_SOURCE_FAILED
            else -> LogRedactor.message(error.message ?: "Unable to load content. Try again.")
        }
    }

    fun playback(error: Throwable?, context: Context? = null): String {
        // A null error gives empty text, which matches nothing and ends at STREAM_UNAVAILABLE.
        val text = error?.let { safeText(it) }.orEmpty().lowercase()
        return when {
            "file not found" in text -> FILE_NOT_FOUND
            // "file not found" is checked first, so a missing local file reports FILE_NOT_FOUND
            // even when offline.
            error != null && context != null && !hasNetwork(context) && isNetworkError(error) -> NO_INTERNET
            error != null && isNetworkError(error) -> PROVIDER_UNREACHABLE
            else -> STREAM_UNAVAILABLE
        }
    }

    fun search(error: Throwable): String =
        if (isNetworkError(error)) PROVIDER_UNREACHABLE
        else LogRedactor.message(error.message ?: "Search failed. Try again.")

    fun fromDownloadError(message: String?): String {
        if (message.isNullOrBlank()) return "Download failed. Try again."
        return when {
            // Case-insensitive, so "HLS not allowed" gives UNSUPPORTED_DOWNLOAD.
            message.contains("m3u8", ignoreCase = true) ||
                message.contains("hls", ignoreCase = true) ||
                message.contains("not supported", ignoreCase = true) -> UNSUPPORTED_DOWNLOAD
            else -> LogRedactor.message(message)
        }
    }

    /**
     * For example, IOException("timeout") caused by an UnknownHostException with a null message
     * gives the redacted forms of "timeout" and "UnknownHostException" joined by a space. Callers
     * lowercase the result.
     */
    private fun safeText(error: Throwable): String =
        error.causeChain()
            .map { cause -> LogRedactor.message(cause.message ?: cause::class.java.simpleName) }
            .joinToString(" ")

    // Yields this throwable and its causes, stopping if a cause repeats.
    private fun Throwable.causeChain(): Sequence<Throwable> = sequence {
        // Throwable uses identity equality unless a subclass overrides it, so a cause that points
        // back to an earlier link ends the loop.
        val seen = HashSet<Throwable>()
        var current: Throwable? = this@causeChain
        while (current != null && seen.add(current)) {
            yield(current)
            current = current.cause
        }
    }
}
