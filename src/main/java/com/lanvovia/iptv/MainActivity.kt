/*
 * Hosts the app's single activity and its Compose navigation graph, sending each launch to home,
 * the playlist manager, SaaS login or an offline screen. MainActivity receives the injected
 * session repository and DAOs and passes them to AppNav, which collects the active account and the
 * saved account list as Compose state. The "entry" route waits for the account list, then asks
 * startupDestination where to go. startupDestination checks connectivity with hasUsableNetwork and
 * counts completed downloads when offline, otherwise deferring to playlistEntryDestination.
 * Screens navigate with string routes whose name segments are URL-encoded by enc, and several
 * navigations pop the back stack so Back cannot return to entry or other finished screens.
 */
package com.lanvovia.iptv

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.lanvovia.iptv.data.db.AccountDao
import com.lanvovia.iptv.data.db.DownloadDao
import com.lanvovia.iptv.data.repo.Account
import com.lanvovia.iptv.data.repo.SessionRepository
import com.lanvovia.iptv.data.repo.UserFacingErrors
import com.lanvovia.iptv.ui.download.StartupDownloadsScreen
import com.lanvovia.iptv.ui.home.HomeScreen
import com.lanvovia.iptv.ui.movie.MovieDetailScreen
import com.lanvovia.iptv.ui.player.EpisodeScreen
import com.lanvovia.iptv.ui.player.OfflineDetailScreen
import com.lanvovia.iptv.ui.player.PlayerScreen
import com.lanvovia.iptv.ui.playlist.AddPlaylistScreen
import com.lanvovia.iptv.ui.playlist.PlaylistsScreen
import com.lanvovia.iptv.ui.saas.SaasLoginScreen
import com.lanvovia.iptv.ui.series.SeriesScreen
import com.lanvovia.iptv.ui.theme.Lt
import com.lanvovia.iptv.ui.theme.LtRadius
import com.lanvovia.iptv.ui.theme.LtTheme
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.net.URLEncoder

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {
    @Inject lateinit var session: SessionRepository
    @Inject lateinit var accountDao: AccountDao
    @Inject lateinit var downloadDao: DownloadDao

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so it is in place when the window is set up.
        setTheme(R.style.Theme_LibertyTV_App)
        super.onCreate(savedInstanceState)
        // setContent runs after super.onCreate, where the Hilt base class injects the lateinit
        // fields; reading them earlier would throw UninitializedPropertyAccessException.
        setContent { LtTheme { AppNav(session, accountDao, downloadDao) } }
    }
}

/**
 * Single-activity host with the Compose navigation graph.
 *
 * Startup policy:
 *   - active account + usable network: Home
 *   - active account + offline: Downloads home when completed downloads exist,
 *     otherwise a network-unavailable state.
 *   - saved playlists but no active account: playlist manager
 *   - no playlists: SaaS login/add-source flow at startup
 *
 * The signed-out fallback is not a legacy login/sign-in route. SaaS login is
 * the only source-entry surface.
 */
@Composable
fun AppNav(
    session: SessionRepository,
    accountDao: AccountDao,
    downloadDao: DownloadDao,
) {
    val nav = rememberNavController()
    val context = LocalContext.current
    // Starts as null until the session flow emits, so the first compositions see no active
    // account.
    val account by session.account.collectAsState(initial = null)
    // Observe the full account list so startup resolution re-runs when playlists change.
    val accounts by accountDao.list().collectAsState(initial = null)
    val scope = rememberCoroutineScope()

    // Form encoding turns spaces into '+' and '/' into %2F, so a name like "A/B C" becomes
    // "A%2FB+C" and stays a single route segment.
    fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    // Keyed on Unit, so this runs once when AppNav enters composition; a failed check throws
    // IllegalStateException.
    LaunchedEffect(Unit) {
        assertNoLegacyLoginRoutes()
    }

    NavHost(navController = nav, startDestination = "entry") {
        // Resolves the startup destination from the active account and saved playlists.
        composable("entry") {
            // Re-runs whenever the account or the list changes, but only until navigation pops
            // entry, which disposes this effect.
            LaunchedEffect(account, accounts) {
                // Waits while the list is still null; an empty list is a real answer and leads to
                // a count of 0.
                val list = accounts ?: return@LaunchedEffect
                // account starts as null before the session has loaded: read the session itself.
                val dest = startupDestination(context, session.account.first(), list.size, downloadDao)
                // Removing entry inclusively means Back from the chosen screen leaves the app
                // instead of re-running startup resolution.
                nav.navigate(dest) { popUpTo("entry") { inclusive = true } }
            }
            // A blank background surface is shown while the destination is being resolved.
            LoadingSurface()
        }
        composable("home") {
            // onPlay sends type "live" to the player and "series" to the series screen, and any
            // other type to the movie detail screen; onSourcePicked runs selectAccount in the
            // composition scope, so it is cancelled if AppNav leaves composition.
            HomeScreen(
                account = account,
                accounts = accounts,
                onOpenPlaylists = { nav.navigate("playlists") },
                onOpenSaas = { nav.navigate("saas-login") },
                onOpenOffline = { id, name ->
                    nav.navigate("offline/$id/${enc(name)}")
                },
                onPlay = { type, id, name ->
                    when (type) {
                        "live" -> nav.navigate("player/live/$id/${enc(name)}")
                        "series" -> nav.navigate("series/$id/${enc(name)}")
                        else -> nav.navigate("movie-detail/$id/${enc(name)}")
                    }
                },
                onSourcePicked = { source -> scope.launch { session.selectAccount(source.id) } },
                onResync = { session.requestResync() },
            )
        }

        // Detail screen for a VOD item; the id/name segments are URL-encoded.
        composable("movie-detail/{id}/{name}") {
            // popUpTo("home") drops this detail screen, so Back from the player returns straight
            // to home.
            MovieDetailScreen(
                onBack = { nav.popBackStack() },
                onPlay = { id, name -> nav.navigate("player/movie/$id/${enc(name)}") { popUpTo("home") } },
            )
        }
        composable("playlists") {
            // onActivated pops the whole graph inclusively, leaving home as the only back-stack
            // entry.
            PlaylistsScreen(
                active = account,
                onAdd = { nav.navigate("playlists/add") },
                onBack = { nav.popBackStack() },
                onOpenSaas = { nav.navigate("saas-login") },
                onActivated = { nav.navigate("home") { popUpTo(nav.graph.id) { inclusive = true } } },
            )
        }
        composable("playlists/add") {
            // True only for an xtream account whose username and password both equal "trial"; with
            // no account every comparison is false.
            AddPlaylistScreen(
                earlyTrialUsed = account?.type == "xtream" && account?.username == "trial" && account?.password == "trial",
                onBack = { nav.popBackStack() },
                onConnected = { nav.navigate("home") { popUpTo("entry") { inclusive = true } } },
                onNoData = { nav.navigate("home") { popUpTo("entry") { inclusive = true } } },
            )
        }

        composable("saas-login") {
            // A successful link lands on home, the same as adding a playlist.
            SaasLoginScreen(
                onBack = { nav.popBackStack() },
                onLinked = { nav.navigate("home") { popUpTo("entry") { inclusive = true } } },
            )
        }
        composable("startup-downloads") {
            // onOpenEntry replaces this screen with entry, which resolves the startup destination
            // again with current network state.
            StartupDownloadsScreen(
                account = account,
                onOpenDownloads = { id, name ->
                    nav.navigate("offline/$id/${enc(name)}") {
                        // Removes this screen so Back from the offline detail does not come back
                        // to it.
                        popUpTo("startup-downloads") { inclusive = true }
                    }
                },
                onOpenEntry = { nav.navigate("entry") { popUpTo("startup-downloads") { inclusive = true } } },
            )
        }
        // A terminal state with a message and no navigation callbacks.
        composable("offline-startup") { OfflineStartupSurface() }
        composable("player/{type}/{id}/{name}") {
            // The type segment is "live" or "movie" in the routes built by home and movie detail.
            PlayerScreen(onBack = { nav.popBackStack() })
        }
        // Series detail: lists seasons and episodes, then opens an episode.
        composable("series/{id}/{name}") {
            // onPickEpisode encodes id, ext and name; onOpenSeries pushes another series screen on
            // top of this one.
            SeriesScreen(
                onBack = { nav.popBackStack() },
                onPickEpisode = { id, ext, episodeName ->
                    nav.navigate(
                        "episode/${enc(id)}/${enc(ext)}/"
                            + "${enc(episodeName)}",
                    )
                },
                onOpenSeries = { sid, title -> nav.navigate("series/$sid/${enc(title)}") },
            )
        }
        composable("episode/{id}/{ext}/{name}") {
            EpisodeScreen(onBack = { nav.popBackStack() })
        }
        // Detail screen for a locally completed download.
        composable("offline/{downloadId}/{name}") {
            OfflineDetailScreen(onBack = { nav.popBackStack() })
        }
    }
}

@Composable
private fun LoadingSurface() {
    // Painting the background colour keeps the screen from flashing while entry resolves.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
    }
}

@Composable
private fun OfflineStartupSurface() {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Box(contentAlignment = Alignment.Center) {
            // Reached when the active account is offline and the download count is zero or its
            // query failed.
            Text(UserFacingErrors.NO_INTERNET_NO_DOWNLOADS, color = Lt.textMid)
        }
    }
}

@Composable
private fun LibertyLogoMark() {
    // A 64dp rounded gradient tile holding a white 38dp play icon; a null contentDescription makes
    // screen readers skip it.
    Box(
        modifier = Modifier
            .size(64.dp)
            .clip(RoundedCornerShape(LtRadius.lg))
            .background(Lt.gradientBrand),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Filled.PlayArrow,
            contentDescription = null,
            modifier = Modifier.size(38.dp),
            tint = Color.White,
        )
    }
}

/**
 * Decide where a launch should land from the active-account state and the
 * number of saved playlists.
 *
 * Saved playlists lead to the playlist manager ahead of the SaaS login
 * screen; SaaS login is only for the no-playlist state.
 */
private fun playlistEntryDestination(hasActiveAccount: Boolean, savedPlaylistCount: Int): String =
    when {
        // An active account wins regardless of how many playlists are saved.
        hasActiveAccount -> "home"
        // For example, no active account with 2 playlists gives "playlists", and with 0 falls
        // through to "saas-login".
        savedPlaylistCount > 0 -> "playlists"
        // No playlists → SaaS login/add-source is the only source-entry screen.
        else -> "saas-login"
    }

/**
 * Network-aware cold-start destination. A saved active account is a Home
 * destination online; offline it becomes a completed-downloads home when local
 * files exist, otherwise an explicit network-unavailable state.
 */
private suspend fun startupDestination(
    context: Context,
    activeAccount: Account?,
    savedPlaylistCount: Int,
    downloadDao: DownloadDao,
): String {
    // The download check runs only for an active account without usable network; otherwise the
    // online rules apply.
    if (activeAccount != null && !hasUsableNetwork(context)) {
        // Any exception from the DAO query counts as having no downloads, so startup shows the
        // offline screen rather than crashing.
        val hasDownloads = runCatching { downloadDao.completedCount(activeAccount.playlistKey) > 0 }.getOrElse { false }
        return if (hasDownloads) "startup-downloads" else "offline-startup"
    }
    // For example, an online launch with an active account and 3 playlists resolves to "home".
    return playlistEntryDestination(activeAccount != null, savedPlaylistCount)
}

private fun hasUsableNetwork(context: Context): Boolean {
    // If the connectivity service is unavailable, the device is treated as offline.
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
    // On API 23 and up, a network must have both INTERNET and VALIDATED capabilities, so a captive
    // portal or unverified Wi-Fi counts as unusable.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
    // Older devices fall back to NetworkInfo, which only reports a connection and does no
    // validation.
    val info = cm.activeNetworkInfo
    return info?.isConnected == true
}

private fun assertNoLegacyLoginRoutes() {
    // The check inspects this hand-written list of route strings, not the NavHost graph itself.
    val activeRoutes = listOf(
        "entry",
        "home",
        "movie-detail/{id}/{name}",
        "playlists",
        "playlists/add",
        "saas-login",
        "player/{type}/{id}/{name}",
        "series/{id}/{name}",
        "episode/{id}/{ext}/{name}",
        "offline/{downloadId}/{name}",
    )
    check(
        activeRoutes.none {
            // Matches "login" or "sign-in" exactly or as a first path segment; "saas-login" passes
            // because it neither equals nor starts with either.
            it == "login" || it == "sign-in" || it.startsWith("login/") || it.startsWith("sign-in/")
        }
    ) { "Legacy login routes are disabled; saas-login is the only add-source entry." }
}
