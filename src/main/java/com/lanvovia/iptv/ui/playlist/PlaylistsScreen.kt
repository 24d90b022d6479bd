/*
 * Manages saved IPTV playlists and adds new ones. It lists, activates and deletes accounts, and
 * collects a new source as either Xtream credentials or an Xtream-style M3U link. State flows from
 * PlaylistsViewModel's accounts, activeServerUser and form, and the screen collects all three.
 * Form edits go back through update, the Add button calls add, and each card calls activate or
 * delete. canSubmit, toCredentials, normalizeServer and parseXtreamM3u check the form and turn it
 * into PlaylistCredentials. For TV remotes, every form control gets a FocusRequester and explicit
 * D-pad neighbours, and on TV each text field is read-only and edits in a TvInputDialog instead.
 */
package com.lanvovia.iptv.ui.playlist

import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material.icons.filled.PlaylistPlay
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.lanvovia.iptv.data.db.AccountEntity
import com.lanvovia.iptv.data.repo.Account
import com.lanvovia.iptv.ui.components.ConfirmDialog
import com.lanvovia.iptv.ui.components.GhostButton
import com.lanvovia.iptv.ui.components.PrimaryButton
import com.lanvovia.iptv.ui.components.focusBoost
import com.lanvovia.iptv.ui.components.isTv
import com.lanvovia.iptv.ui.components.isWide
import com.lanvovia.iptv.ui.theme.Lt
import com.lanvovia.iptv.ui.theme.LtRadius
import com.lanvovia.iptv.ui.theme.LtShape
import com.lanvovia.iptv.ui.theme.LtSpace
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Used twice: as the message thrown when a link lacks a username or password query value, and as
 * the fixed hint shown under the link field in M3U mode.
 */
private const val XTREAM_M3U_HELP_TEXT =
    "Raw M3U playlists are not supported yet. Use Xtream credentials or an Xtream-style M3U link containing username and password."

/**
 * Decides, together with the saving flag, whether Add is enabled. It checks only for blank fields,
 * not URL shape, so a form that passes here can still be rejected by toCredentials, for example an
 * M3U link with no password parameter. A name is required in both modes; Xtream needs all three
 * credential fields, M3U only the link.
 */
private fun PlaylistFormState.canSubmit(): Boolean {
    if (label.isBlank()) return false
    return when (mode) {
        PlaylistInputMode.XTREAM -> server.isNotBlank() && username.isNotBlank() && password.isNotBlank()
        PlaylistInputMode.M3U -> m3uUrl.isNotBlank()
    }
}

/**
 * Turns the form into the credentials to save and throws IllegalArgumentException with a
 * user-facing message when something required is missing. The M3U branch discards the empty label
 * that parseXtreamM3u returns and uses the trimmed label from here instead.
 */
internal fun PlaylistFormState.toCredentials(): PlaylistCredentials {
    // A label made only of spaces trims to blank and throws, which matches the isBlank check in
    // canSubmit.
    val cleanLabel = label.trim().ifBlank { throw IllegalArgumentException("Name is required") }
    return when (mode) {
        PlaylistInputMode.XTREAM -> {
            // Repeats the Xtream check from canSubmit, so a caller that bypasses the button still
            // fails with a readable message rather than saving empty fields.
            if (server.isBlank() || username.isBlank() || password.isBlank()) {
                throw IllegalArgumentException("Server URL, username and password are required")
            }
            // The server gets a scheme through normalizeServer and the username is trimmed. The
            // password is passed on exactly as typed, including any leading or trailing spaces.
            PlaylistCredentials(
                label = cleanLabel,
                server = normalizeServer(server),
                username = username.trim(),
                password = password
            )
        }

        PlaylistInputMode.M3U -> {
            // All link parsing and its errors, including the help text, come from parseXtreamM3u.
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

/**
 * Splits an Xtream-style playlist link into server, username and password. The link is first
 * passed through normalizeServer, so a link typed without a scheme still parses with a scheme and
 * an authority. The returned label is empty; toCredentials supplies the real one.
 */
private fun parseXtreamM3u(raw: String): PlaylistCredentials {
    val normalized = normalizeServer(raw)
    val uri = Uri.parse(normalized)
    // A parameter that is present but blank counts as missing, so a link with an empty username
    // value is rejected the same way as one without the parameter.
    val username = uri.getQueryParameter("username")?.takeIf { it.isNotBlank() }
    val password = uri.getQueryParameter("password")?.takeIf { it.isNotBlank() }
    if (username == null || password == null) {
        throw IllegalArgumentException(XTREAM_M3U_HELP_TEXT)
    }
    val scheme = uri.scheme ?: "http"
    // encodedAuthority keeps the host, port and any user info as written, without decoding. A link
    // with no authority cannot produce a server and is rejected with its own message.
    val authority = uri.encodedAuthority
        ?: throw IllegalArgumentException("Xtream/M3U link is invalid")
    val path = uri.path.orEmpty()
    val basePath = when {
        path.endsWith("", ignoreCase = true) -> path.removeSuffix("")
        path.endsWith("/player_api.php", ignoreCase = true) -> path.removeSuffix("/player_api.php")
        else -> path.substringBeforeLast("/", missingDelimiterValue = "")
    }.trimEnd(*charArrayOf())
    // The query string is not carried into the server URL, so the credentials survive only in the
    // username and password fields.
    val serverUrl = "$scheme://$authority$basePath".trimEnd(*charArrayOf())
    return PlaylistCredentials(
        label = "",
        server = serverUrl,
        username = username,
        password = password
    )
}

/**
 * The playlist manager on the `playlists` route. Add opens the add route, Add source the SaaS
 * login, and Open makes the playlist active, then calls [onActivated].
 */
@Composable
fun PlaylistsScreen(
    active: Account?,
    onAdd: () -> Unit,
    onBack: () -> Unit,
    onOpenSaas: () -> Unit,
    onActivated: () -> Unit = onBack,
) = PlaylistsScreen(hiltViewModel<PlaylistsViewModel>(), onBack = onBack, onActivated = onActivated, onAdd = onAdd, onOpenSaas = onOpenSaas)

/** The add form on the `playlists/add` route: Back leaves it, a saved playlist is active and calls [onConnected]. */
@Composable
fun AddPlaylistScreen(
    earlyTrialUsed: Boolean,
    onBack: () -> Unit,
    onConnected: () -> Unit,
    onNoData: () -> Unit,
) = PlaylistsScreen(hiltViewModel<PlaylistsViewModel>(), initialShowAdd = true, onBack = onBack, onActivated = onConnected)

// onAdd and onOpenSaas come from the routes; without onAdd the add form opens in place.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlaylistsScreen(
    viewModel: PlaylistsViewModel,
    initialShowAdd: Boolean = false,
    onBack: () -> Unit,
    onActivated: () -> Unit,
    onAdd: (() -> Unit)? = null,
    onOpenSaas: (() -> Unit)? = null,
) {
    // Three view-model flows drive this screen. A null accounts value is treated as still loading.
    // activeServerUser is compared against each card's (server, username) pair. form holds the add
    // form's fields, saving flag, status, progress and error.
    val accounts by viewModel.accounts.collectAsState()
    val active by viewModel.activeServerUser.collectAsState()
    val form by viewModel.form.collectAsState()
    // Keyed on initialShowAdd, so the form's visibility resets if the route's starting choice
    // changes.
    var showAdd by remember(initialShowAdd) { mutableStateOf(initialShowAdd) }
    // When the route supplies onAdd, the add buttons navigate away; without it, they show the form
    // in place by setting showAdd.
    val openAdd = onAdd ?: { showAdd = true }
    val tv = isTv()
    // TV also counts as wide, so TV layouts pick up the wide paddings wherever TV itself is not
    // checked first.
    val wide = isWide() || tv

    // Open the add form automatically when there are no saved playlists.
    LaunchedEffect(accounts, showAdd, form.saving) {
        // Waits while accounts is null and while a save runs. The effect re-runs whenever the
        // list, showAdd or form.saving changes. As a result, cancelling the in-place form while no
        // playlists exist reopens it straight away.
        if (accounts?.isEmpty() == true && !showAdd && !form.saving) {
            showAdd = true
        }
    }

    // While the form is shown, the list and its top bar are not composed at all; the early return
    // keeps the two views exclusive.
    if (showAdd) {
        AddPlaylistSourceScreen(
            form = form,
            onUpdate = viewModel::update,
            onSave = {
                viewModel.add {
                    showAdd = false
                    onActivated()
                }
            },
            onCancel = {
                if (!form.saving) {
                    if (initialShowAdd) onBack() else showAdd = false
                }
            }
        )
        return
    }

    // The local copy lets the null check below smart-cast for the rest of the function.
    val savedPlaylists = accounts
    // Loading state: the brand header and a spinner stay up until accounts emits its first list.
    if (savedPlaylists == null) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Lt.bgRoot),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                LibertyBrandHeader(compact = false)
                Spacer(Modifier.height(LtSpace.lg))
                CircularProgressIndicator(color = Lt.purpleHi)
                Spacer(Modifier.height(LtSpace.sm))
                Text("Loading playlists...", color = Lt.textMid, style = MaterialTheme.typography.bodyMedium)
            }
        }
        return
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    LibertyBrandHeader(compact = true)
                },
                navigationIcon = {
                    if (!tv) {
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                        }
                    }
                },
                actions = {
                    if (tv) {
                        IconButton(onClick = openAdd) {
                            Icon(Icons.Filled.Add, contentDescription = "Add playlist")
                        }
                    } else {
                        TextButton(onClick = openAdd) {
                            Icon(Icons.Filled.Add, contentDescription = null)
                            Spacer(Modifier.width(LtSpace.sm))
                            Text("Add")
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Lt.bgSurface,
                    titleContentColor = Lt.textHigh
                )
            )
        }
    ) { pad ->
        Box(
            Modifier
                .padding(pad)
                .fillMaxSize()
                .background(Lt.bgRoot),
            contentAlignment = Alignment.TopStart
        ) {
            // This branch is reached only with showAdd false, so it shows whenever the list is
            // empty. The effect above normally swaps it for the form on the next pass. It stays
            // visible only while a save is in progress.
            if (savedPlaylists.isEmpty() && !showAdd) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(if (tv) 64.dp else LtSpace.xl),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Box(
                        modifier = Modifier
                            .size(if (tv) 118.dp else 84.dp)
                            .clip(CircleShape)
                            .background(Lt.gradientBrand),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            Icons.Filled.PlaylistAdd,
                            contentDescription = null,
                            modifier = Modifier.size(if (tv) 60.dp else 42.dp),
                            tint = Color.White
                        )
                    }
                    Spacer(Modifier.height(if (tv) LtSpace.xl else LtSpace.md))
                    Text("No saved playlists", color = Lt.textHigh, style = if (tv) MaterialTheme.typography.headlineMedium else MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(LtSpace.sm))
                    Text(
                        "Add Xtream credentials or an Xtream-style M3U link to start watching.",
                        color = Lt.textMid,
                        style = if (tv) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center
                    )
                    Spacer(Modifier.height(if (tv) LtSpace.xl else LtSpace.lg))
                    PrimaryButton(text = "Add a playlist", icon = Icons.Filled.Add, onClick = openAdd)
                }
            } else {
                // The header comes first under a fixed key, then one card per account keyed by id.
                // Per-card state, such as an open delete dialog, therefore follows its account
                // when the list reorders.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(
                        horizontal = if (tv) 56.dp else if (wide) LtSpace.screenWide else LtSpace.screen,
                        vertical = if (tv) 32.dp else LtSpace.lg
                    ),
                    verticalArrangement = Arrangement.spacedBy(if (tv) LtSpace.lg else LtSpace.sm)
                ) {
                    item(key = "playlist_header") {
                        PlaylistHeader(onAdd = openAdd, tv = tv, onOpenSaas = onOpenSaas)
                    }
                    items(savedPlaylists, key = { it.id }) { account ->
                        AccountItem(
                            account = account,
                            active = active,
                            viewModel = viewModel,
                            onActivated = onActivated
                        )
                    }
                }
            }
        }
    }
}

/** Title row of the saved-playlists list with its add actions. */
@Composable
private fun PlaylistHeader(onAdd: () -> Unit, tv: Boolean, onOpenSaas: (() -> Unit)? = null) {
    // The title takes all remaining width through weight, which pushes the buttons to the end of
    // the row.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(LtSpace.sm)) {
        Text(
            "Saved playlists",
            color = Lt.textHigh,
            style = if (tv) MaterialTheme.typography.headlineSmall else MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f),
        )
        // The Add source button exists only when the route supplied onOpenSaas.
        onOpenSaas?.let { GhostButton("Add source", Icons.Filled.Link, onClick = it) }
        PrimaryButton("Add playlist", Icons.Filled.PlaylistAdd, onClick = onAdd)
    }
}

/** One saved playlist: active when it is the session's server and user; Open activates it. */
@Composable
private fun AccountItem(account: AccountEntity, active: Pair<String, String>?, viewModel: PlaylistsViewModel, onActivated: () -> Unit) =
    PlaylistCard(
        account,
        isActive = active == (account.server to account.username),
        onActivate = { viewModel.activate(account, onActivated) },
        onDelete = { viewModel.delete(account) },
    )

/**
 * Card for one saved playlist, showing server, user, last-used and expiry lines plus Open and
 * Delete buttons. Open, and on inactive cards the card itself, call onActivate. Delete only raises
 * a confirm dialog; onDelete runs from that dialog's confirm action.
 */
@Composable
private fun PlaylistCard(account: AccountEntity, isActive: Boolean, onActivate: () -> Unit, onDelete: () -> Unit) {
    val tv = isTv()
    // Plain remember keeps the dialog flag per card; the LazyColumn's id keys tie it to the right
    // account.
    var showDeleteConfirm by remember { mutableStateOf(false) }
    if (showDeleteConfirm) {
        ConfirmDialog(
            title = "Delete playlist",
            message = "Delete \"${account.label}\"? This removes the saved playlist from this device.",
            confirmLabel = "Delete",
            onConfirm = onDelete,
            onDismiss = { showDeleteConfirm = false },
        )
    }
    Box(
        modifier = Modifier.fillMaxWidth()
            // Only an inactive card reacts to focus and clicks; the active one stays plain.
            .then(
                if (!isActive) Modifier.focusBoost(
                    scale = if (tv) 1.025f else 1.015f,
                    onClick = onActivate,
                ) else Modifier
            )
            .clip(LtShape.card)
            .background(Lt.bgCard)
            .padding(if (tv) LtSpace.xl else LtSpace.md),
    ) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(if (tv) 64.dp else 40.dp)
                        .clip(CircleShape)
                        .background(if (isActive) Lt.gradientBrand else Brush.linearGradient(listOf(Lt.bgElevated, Lt.bgElevated))),
                    contentAlignment = Alignment.Center,
                ) {
                    // PlayArrow marks the active playlist; PlaylistPlay marks the others.
                    Icon(
                        if (isActive) Icons.Filled.PlayArrow else Icons.Filled.PlaylistPlay, null,
                        modifier = Modifier.size(if (tv) 32.dp else 20.dp),
                        tint = Color.White,
                    )
                }
                Spacer(Modifier.width(if (tv) LtSpace.xl else LtSpace.md))
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(account.label,
                            color = Lt.textHigh,
                            style = if (tv) MaterialTheme.typography.headlineMedium else MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold,
                        )
                        if (isActive) {
                            Spacer(Modifier.width(8.dp))
                            Box(
                                modifier = Modifier
                                    .clip(LtShape.pill)
                                    .background(Lt.purpleLo)
                                    .padding(horizontal = 8.dp, vertical = 2.dp),
                            ) { Text("ACTIVE", color = Color.White, style = MaterialTheme.typography.labelSmall) }
                        }
                    }
                    Text(account.server,
                        color = Lt.textMid,
                        style = if (tv) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyMedium,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    // last_used goes through formatDate, so a zero or negative timestamp shows as
                    // a dash.
                    Text("${account.username} · last used ${formatDate(account.last_used)}",
                        color = Lt.textLow,
                        style = if (tv) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.labelMedium,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    // The expiry line appears only when expires_at is set. It turns red once that
                    // time is in the past. The clock is read during composition, so an open screen
                    // does not change colour on its own when the moment passes.
                    account.expires_at?.let { exp ->
                        Text("Expires ${formatDate(exp)}",
                            color = if (exp < System.currentTimeMillis()) Lt.danger else Lt.textLow,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }
            Spacer(Modifier.height(if (tv) LtSpace.lg else LtSpace.md))
            Row(horizontalArrangement = Arrangement.spacedBy(LtSpace.sm)) {
                // Open is also present on the active card, whose body has no click handler, so the
                // active playlist can still be reopened.
                PrimaryButton("Open", Icons.Filled.PlayArrow, onClick = { onActivate() })
                GhostButton("Delete", Icons.Filled.Delete, onClick = { showDeleteConfirm = true })
            }
        }
    }
}

/**
 * Full-screen form for adding an Xtream or M3U playlist source.
 *
 * Every control carries explicit D-pad neighbours so the form can be driven
 * with a TV remote; on TV the close button receives focus first.
 */
@Composable
private fun AddPlaylistSourceScreen(
    form: PlaylistFormState,
    onUpdate: (
        mode: PlaylistInputMode?,
        label: String?,
        server: String?,
        username: String?,
        password: String?,
        m3uUrl: String?,
        epgUrl: String?,
    ) -> Unit,
    onSave: () -> Unit,
    onCancel: () -> Unit,
) {
    // Sizes come from the current configuration in dp, so rotation or window resizing recomposes
    // the form with new spacing.
    val configuration = LocalConfiguration.current
    val isTv = isTv()
    val isWide = isWide() || isTv
    val isXtream = form.mode == PlaylistInputMode.XTREAM
    // Short screens (e.g. phones in landscape) get tighter spacing and smaller type.
    val isLandscape = configuration.screenWidthDp > configuration.screenHeightDp
    // Example: a phone in landscape at 800 by 400 dp is both landscape and compact-height. That
    // gives fields 8dp apart, a column capped at 560dp and a 58dp header.
    val isCompactHeight = configuration.screenHeightDp < 560
    val fieldSpacing = if (isTv) 18.dp else if (isCompactHeight) 8.dp else if (isWide) 14.dp else 10.dp
    // Column width cap: 920dp on TV, 660dp on any screen at least 900dp wide, 560dp in other
    // landscape layouts and 420dp in portrait.
    val outerMax = if (isTv) 920.dp else if (configuration.screenWidthDp >= 900) 660.dp else if (isLandscape) 560.dp else 420.dp
    val horizontalPad = if (isTv) 96.dp else if (isWide) 40.dp else 20.dp
    // Username and password sit side by side on TV and on screens 900dp or wider; elsewhere they
    // stack.
    val useSideBySideCredentials = isTv || configuration.screenWidthDp >= 900
    // Add is enabled only when no save runs and canSubmit passes. The same flag decides below
    // whether D-pad focus may land on the Add button.
    val canAdd = !form.saving && form.canSubmit()

    // Each focusable control gets one requester. The neighbour parameters below wire them into an
    // explicit D-pad grid instead of relying on geometric focus search.
    val closeFocus = remember { FocusRequester() }
    val nameFocus = remember { FocusRequester() }
    val serverFocus = remember { FocusRequester() }
    val userFocus = remember { FocusRequester() }
    val passFocus = remember { FocusRequester() }
    val m3uFocus = remember { FocusRequester() }
    val epgFocus = remember { FocusRequester() }
    val addFocus = remember { FocusRequester() }
    val modeFocus = remember { FocusRequester() }
    val backFocus = remember { FocusRequester() }

    // Name and EPG point to the first URL field of the current mode, so the grid changes when the
    // mode switches.
    val primaryUrlFocus = if (isXtream) serverFocus else m3uFocus
    // A disabled Add button cannot take focus, so moving down from EPG skips to the mode button
    // until the form is complete.
    val modeFirstFocus = if (canAdd) addFocus else modeFocus

    // Auto-focus the close button when the form appears on TV.
    LaunchedEffect(isTv) {
        // runCatching absorbs the exception requestFocus throws if the close button cannot take
        // focus yet; focus then stays wherever the system placed it.
        if (isTv) runCatching { closeFocus.requestFocus() }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Lt.bgRoot)
            .systemBarsPadding(),
    ) {
        // Header height is 88dp on TV, 58dp on compact-height screens and 72dp otherwise.
        val headerHeight = if (isTv) 88.dp else if (isCompactHeight) 58.dp else 72.dp
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(headerHeight)
                .padding(horizontal = if (isTv) 28.dp else 12.dp),
        ) {
            // Like Back at the bottom, the close button is disabled during a save, so the form
            // cannot be left while an add is running.
            IconButton(
                onClick = onCancel,
                enabled = !form.saving,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .size(if (isTv) 58.dp else if (isWide) 48.dp else 42.dp)
                    .focusRequester(closeFocus)
                    .focusBoost(
                        enabled = !form.saving,
                        scale = 1.04f,
                        inputFocusDown = nameFocus,
                        inputFocusRight = nameFocus,
                        onClick = onCancel,
                    )
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.06f)),
            ) {
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = "Close",
                    tint = Lt.textHigh,
                    modifier = Modifier.size(if (isTv) 30.dp else if (isWide) 24.dp else 20.dp),
                )
            }
            // The brand header is centred in the same box as the close button; on short screens
            // the compact variant drops the tagline.
            LibertyBrandHeader(
                compact = isCompactHeight,
                modifier = Modifier.align(Alignment.Center),
            )
        }

        // weight(1f) gives the form all the height below the header, and imePadding lifts it above
        // the soft keyboard.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .imePadding()
                .navigationBarsPadding(),
        ) {
            // Horizontal padding comes before widthIn, so narrow screens keep their side margins.
            // The top and bottom padding after verticalScroll sits inside the scrolled content and
            // scrolls with it.
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth()
                    .padding(horizontal = horizontalPad)
                    .widthIn(max = outerMax)
                    .verticalScroll(rememberScrollState())
                    .padding(top = if (isCompactHeight) 8.dp else 18.dp, bottom = if (isTv) 44.dp else if (isCompactHeight) 18.dp else 28.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "Add an IPTV source",
                    modifier = Modifier.fillMaxWidth(),
                    color = Lt.textHigh,
                    fontWeight = FontWeight.Black,
                    style = if (isTv) androidx.compose.material3.MaterialTheme.typography.displayMedium else if (isCompactHeight) androidx.compose.material3.MaterialTheme.typography.titleLarge else androidx.compose.material3.MaterialTheme.typography.headlineMedium,
                )
                Spacer(Modifier.height(if (isTv) LtSpace.xl else if (isCompactHeight) 10.dp else 18.dp))

                // Every onUpdate call in this form sets exactly one argument and passes null for
                // the rest. The argument order is mode, label, server, username, password, m3uUrl,
                // epgUrl.
                Field(
                    "Name", form.label, KeyboardType.Text, enabled = !form.saving, compact = isCompactHeight,
                    focusRequester = nameFocus,
                    // D-pad up/left returns to the close button; down/right goes to
                    // the first URL field of the current mode.
                    inputFocusUp = closeFocus,
                    inputFocusDown = primaryUrlFocus,
                    inputFocusLeft = closeFocus,
                    inputFocusRight = primaryUrlFocus,
                ) { onUpdate(null, it, null, null, null, null, null) }
                Spacer(Modifier.height(fieldSpacing))
                // Xtream mode shows server, username and password. M3U mode shows one link field
                // plus the help text. The divider and EPG field follow in both modes.
                if (isXtream) {
                    Field(
                        "Server URL", form.server, KeyboardType.Uri, enabled = !form.saving, compact = isCompactHeight,
                        focusRequester = serverFocus,
                        inputFocusUp = nameFocus,
                        inputFocusDown = userFocus,
                        inputFocusLeft = nameFocus,
                        inputFocusRight = userFocus,
                    ) { onUpdate(null, null, it, null, null, null, null) }
                    Spacer(Modifier.height(fieldSpacing))
                    // In the row layout, both credential fields send up to the server field and
                    // down to EPG, because a single field spans the full width above and below
                    // them.
                    if (useSideBySideCredentials) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(fieldSpacing),
                            verticalAlignment = Alignment.Top,
                        ) {
                            Field(
                                "Username", form.username, KeyboardType.Text, enabled = !form.saving, compact = isCompactHeight, modifier = Modifier.weight(1f),
                                focusRequester = userFocus,
                                inputFocusUp = serverFocus,
                                inputFocusDown = epgFocus,
                                inputFocusLeft = serverFocus,
                                inputFocusRight = passFocus,
                            ) { onUpdate(null, null, null, it, null, null, null) }
                            Field(
                                "Password", form.password, KeyboardType.Password, isPassword = true, enabled = !form.saving, compact = isCompactHeight, modifier = Modifier.weight(1f),
                                focusRequester = passFocus,
                                inputFocusUp = serverFocus,
                                inputFocusDown = epgFocus,
                                inputFocusLeft = userFocus,
                                inputFocusRight = epgFocus,
                            ) { onUpdate(null, null, null, null, it, null, null) }
                        }
                    } else {
                        // The stacked layout chains server, then username, then password, then
                        // EPG, in both the down and right directions.
                        Field(
                            "Username", form.username, KeyboardType.Text, enabled = !form.saving, compact = isCompactHeight,
                            focusRequester = userFocus,
                            inputFocusUp = serverFocus,
                            inputFocusDown = passFocus,
                            inputFocusLeft = serverFocus,
                            inputFocusRight = passFocus,
                        ) { onUpdate(null, null, null, it, null, null, null) }
                        Spacer(Modifier.height(fieldSpacing))
                        Field(
                            "Password", form.password, KeyboardType.Password, isPassword = true, enabled = !form.saving, compact = isCompactHeight,
                            focusRequester = passFocus,
                            inputFocusUp = userFocus,
                            inputFocusDown = epgFocus,
                            inputFocusLeft = userFocus,
                            inputFocusRight = epgFocus,
                        ) { onUpdate(null, null, null, null, it, null, null) }
                    }
                    Spacer(Modifier.height(fieldSpacing))
                    HorizontalDivider(color = Lt.stroke)
                    Spacer(Modifier.height(fieldSpacing))
                } else {
                    Field(
                        "Xtream/M3U link", form.m3uUrl, KeyboardType.Uri, enabled = !form.saving, compact = isCompactHeight,
                        focusRequester = m3uFocus,
                        inputFocusUp = nameFocus,
                        inputFocusDown = epgFocus,
                        inputFocusLeft = nameFocus,
                        inputFocusRight = epgFocus,
                    ) { onUpdate(null, null, null, null, null, it, null) }
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = XTREAM_M3U_HELP_TEXT,
                        color = Lt.textLow,
                        style = if (isTv) androidx.compose.material3.MaterialTheme.typography.bodyMedium else androidx.compose.material3.MaterialTheme.typography.labelMedium,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(fieldSpacing))
                    HorizontalDivider(color = Lt.stroke)
                    Spacer(Modifier.height(fieldSpacing))
                }
                // In Xtream mode, up and left from EPG always land on password, even when username
                // sits beside it in a row.
                Field(
                    "EPG URL", form.epgUrl, KeyboardType.Uri, enabled = !form.saving, compact = isCompactHeight,
                    focusRequester = epgFocus,
                    inputFocusUp = if (isXtream) passFocus else m3uFocus,
                    inputFocusDown = modeFirstFocus,
                    inputFocusLeft = if (isXtream) passFocus else m3uFocus,
                    inputFocusRight = modeFirstFocus,
                ) { onUpdate(null, null, null, null, null, null, it) }

                // The form's error appears under EPG for as long as the state holds a non-null
                // error.
                form.error?.let { error ->
                    Spacer(Modifier.height(if (isCompactHeight) LtSpace.sm else LtSpace.md))
                    Text(
                        text = error,
                        color = Lt.danger,
                        style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }

                // During a save, the form shows status text, a progress bar and a percentage.
                // Progress is clamped to 0..1. For example, 0.456 draws a 45.6% bar and prints
                // "45%", because toInt truncates.
                if (form.saving) {
                    Spacer(Modifier.height(if (isCompactHeight) 10.dp else LtSpace.lg))
                    Text(
                        text = form.status.ifBlank { "Loading..." },
                        color = Lt.textHigh,
                        style = androidx.compose.material3.MaterialTheme.typography.titleMedium,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(8.dp))
                    LinearProgressIndicator(
                        progress = { form.progress.coerceIn(0f, 1f) },
                        color = Lt.purpleHi,
                        trackColor = Color(0x334F7172),
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(5.dp)
                            .clip(LtShape.pill),
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = "${(form.progress * 100).toInt().coerceIn(0, 100)}%",
                        color = Lt.textLow,
                        style = androidx.compose.material3.MaterialTheme.typography.labelMedium,
                    )
                }

                // This spacing appears in both idle and saving states, so the Add button keeps its
                // place under whichever block is shown last.
                Spacer(Modifier.height(if (isCompactHeight) LtSpace.md else LtSpace.lg))
                // Primary action: Add button.
                FullWidthActionButton(
                    label = if (form.saving) "Adding..." else "Add",
                    enabled = canAdd,
                    primary = true,
                    compact = isCompactHeight,
                    buttonFocus = addFocus,
                    inputFocusUp = epgFocus,
                    inputFocusDown = modeFocus,
                    inputFocusLeft = epgFocus,
                    inputFocusRight = modeFocus,
                    onClick = onSave,
                )
                Spacer(Modifier.height(if (isCompactHeight) LtSpace.sm else LtSpace.md))
                // The label names the mode the button switches to, not the current mode.
                val modeButtonLabel = if (isXtream) "Use Xtream/M3U link" else "Back to Xtream API"
                // The mode button is enabled whenever no save runs, so it is always a valid focus
                // target. Its up and left neighbours point at Add only when Add is enabled, and at
                // EPG otherwise.
                FullWidthActionButton(
                    label = modeButtonLabel,
                    enabled = !form.saving,
                    primary = false,
                    compact = isCompactHeight,
                    buttonFocus = modeFocus,
                    inputFocusUp = if (canAdd) addFocus else epgFocus,
                    inputFocusDown = backFocus,
                    inputFocusLeft = if (canAdd) addFocus else epgFocus,
                    inputFocusRight = backFocus,
                    onClick = {
                        onUpdate(
                            if (isXtream) PlaylistInputMode.M3U else PlaylistInputMode.XTREAM,
                            null, null, null, null, null, null,
                        )
                    },
                )
                Spacer(Modifier.height(if (isCompactHeight) LtSpace.xs else LtSpace.sm))
                // Back cancels exactly like the close button. Its right neighbour wraps around to
                // close, which closes the D-pad loop through the form.
                TextButton(
                    onClick = onCancel,
                    enabled = !form.saving,
                    modifier = Modifier
                        .focusRequester(backFocus)
                        .focusBoost(
                            enabled = !form.saving,
                            scale = 1.03f,
                            inputFocusUp = modeFocus,
                            inputFocusLeft = modeFocus,
                            inputFocusRight = closeFocus,
                            onClick = onCancel,
                        ),
                ) {
                    Text(
                        "Back",
                        color = Lt.textMid,
                        style = if (isTv) androidx.compose.material3.MaterialTheme.typography.titleMedium else androidx.compose.material3.MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
    }
}

/**
 * Two-word wordmark. The compact variant shows only the title row; the full variant adds a tagline
 * beneath it.
 */
@Composable
private fun LibertyBrandHeader(
    compact: Boolean,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = if (compact) Arrangement.Center else Arrangement.spacedBy(2.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "Liberty",
                color = Lt.purpleHi,
                fontWeight = FontWeight.Black,
                letterSpacing = (-0.5).sp,
                style = if (compact) androidx.compose.material3.MaterialTheme.typography.titleMedium else androidx.compose.material3.MaterialTheme.typography.titleLarge,
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = "IPTV",
                color = Lt.textHigh,
                fontWeight = FontWeight.Black,
                letterSpacing = 0.sp,
                style = if (compact) androidx.compose.material3.MaterialTheme.typography.titleMedium else androidx.compose.material3.MaterialTheme.typography.titleLarge,
            )
        }
        if (!compact) {
            Text(
                text = "Clean-room Xtream-style M3U playback",
                color = Lt.textMid,
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Labelled single-line input for the add form. On TV it delegates to TvField, passing the label as
 * the placeholder and the four neighbours positionally as up, down, left and right. Elsewhere it
 * edits in place and routes arrow keys to the given neighbours.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun Field(
    label: String,
    value: String,
    keyboardType: KeyboardType,
    isPassword: Boolean = false,
    enabled: Boolean,
    compact: Boolean,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    inputFocusUp: FocusRequester? = null,
    inputFocusDown: FocusRequester? = null,
    inputFocusLeft: FocusRequester? = null,
    inputFocusRight: FocusRequester? = null,
    onValueChange: (String) -> Unit,
) {
    // On TV the field is read-only and edits in a dialog (TvField); elsewhere it edits in place.
    if (isTv()) return TvField(label, value, keyboardType, isPassword, enabled, compact, modifier, focusRequester, inputFocusUp, inputFocusDown, inputFocusLeft, inputFocusRight, onValueChange)
    @OptIn(ExperimentalComposeUiApi::class)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(
                if (focusRequester != null) Modifier.focusProperties {
                    // Programmatic focus target for callers that request focus
                    // on this field.
                    this.canFocus = true
                } else Modifier,
            )
            .then(
                if (focusRequester != null) {
                    Modifier.focusRequester(focusRequester)
                } else Modifier,
            )
            .then(
                // D-pad routing between fields on TV. `requestFocus()` throws
                // `IllegalStateException` when the target node is detached or
                // cannot take focus, so each call is wrapped in runCatching.
                Modifier.onKeyEvent { keyEvent ->
                    if (keyEvent.type != KeyEventType.KeyDown) return@onKeyEvent false
                    when (keyEvent.key) {
                        Key.DirectionUp -> {
                            // Focus is requested only for a non-null neighbour. The key counts as
                            // consumed only if that call did not throw; returning false leaves the
                            // key to the text field or to default focus search.
                            inputFocusUp?.let { runCatching { it.requestFocus() }.isSuccess } ?: false
                        }
                        Key.DirectionDown -> {
                            inputFocusDown?.let { runCatching { it.requestFocus() }.isSuccess } ?: false
                        }
                        Key.DirectionLeft -> {
                            inputFocusLeft?.let { runCatching { it.requestFocus() }.isSuccess } ?: false
                        }
                        Key.DirectionRight -> {
                            inputFocusRight?.let { runCatching { it.requestFocus() }.isSuccess } ?: false
                        }
                        else -> false
                    }
                },
            ),
        verticalArrangement = Arrangement.spacedBy(if (compact) 3.dp else 5.dp),
    ) {
        // The label is shown in capitals above the input, inset by the medium spacing.
        Text(
            text = label.uppercase(),
            color = Lt.textLow,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.1.sp,
            style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(start = LtSpace.md),
        )
        // Single-line input with password masking when isPassword is set; keyboardType only picks
        // the soft keyboard layout.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            enabled = enabled,
            singleLine = true,
            visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier,
                )
                .then(
                    // Same D-pad neighbour handling directly on the input widget.
                    Modifier.onKeyEvent { keyEvent ->
                        if (keyEvent.type != KeyEventType.KeyDown) return@onKeyEvent false
                        // Only arrow keys are acted on; other keys fall to the else branch and
                        // return false, so typing passes through untouched.
                        when (keyEvent.key) {
                            Key.DirectionUp -> {
                                inputFocusUp?.let { runCatching { it.requestFocus() }.isSuccess } ?: false
                            }
                            Key.DirectionDown -> {
                                inputFocusDown?.let { runCatching { it.requestFocus() }.isSuccess } ?: false
                            }
                            Key.DirectionLeft -> {
                                inputFocusLeft?.let { runCatching { it.requestFocus() }.isSuccess } ?: false
                            }
                            Key.DirectionRight -> {
                                inputFocusRight?.let { runCatching { it.requestFocus() }.isSuccess } ?: false
                            }
                            else -> false
                        }
                    },
                ),
            shape = LtShape.lg,
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = Lt.purpleHi,
                unfocusedBorderColor = Lt.stroke,
                disabledBorderColor = Lt.stroke,
                cursorColor = Lt.purpleHi,
                focusedTextColor = Lt.textHigh,
                unfocusedTextColor = Lt.textHigh,
                disabledTextColor = Lt.textMid,
                disabledPlaceholderColor = Lt.textLow,
                focusedContainerColor = Lt.capsuleFill,
                unfocusedContainerColor = Lt.capsuleFill,
                disabledContainerColor = Lt.capsuleFill.copy(alpha = 0.62f),
                focusedTrailingIconColor = Lt.textMid,
                unfocusedTrailingIconColor = Lt.textLow,
            ),
        )
    }
}

/**
 * Full-width button used for Add and the mode switch. primary selects the filled purple style;
 * otherwise a bordered capsule is used, and each has dimmed colours when disabled.
 */
@Composable
private fun FullWidthActionButton(
    label: String,
    enabled: Boolean,
    primary: Boolean,
    compact: Boolean,
    buttonFocus: FocusRequester? = null,
    inputFocusUp: FocusRequester? = null,
    inputFocusDown: FocusRequester? = null,
    inputFocusLeft: FocusRequester? = null,
    inputFocusRight: FocusRequester? = null,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = LtShape.lg,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (primary) Lt.purpleHi else Lt.capsuleFill,
            contentColor = Lt.textHigh,
            disabledContainerColor = if (primary) Lt.purple800.copy(alpha = 0.55f) else Lt.capsuleFill.copy(alpha = 0.45f),
            disabledContentColor = Lt.textMid,
        ),
        border = if (primary) null else BorderStroke(1.dp, Lt.stroke),
        modifier = Modifier
            .fillMaxWidth()
            .height(if (isTv()) 58.dp else if (compact) 42.dp else 44.dp)
            .then(
                if (buttonFocus != null) Modifier.focusRequester(buttonFocus) else Modifier,
            )
            .then(
                // Mirror the field handlers: route D-pad presses to the given
                // neighbours. `runCatching` keeps the handler from crashing if a
                // neighbour is detached or disabled.
                Modifier.onKeyEvent { keyEvent ->
                    if (keyEvent.type != KeyEventType.KeyDown) return@onKeyEvent false
                    // Same arrow-key routing as in Field. A missing neighbour or a failed request
                    // returns false, so the press is not consumed.
                    when (keyEvent.key) {
                        Key.DirectionUp -> {
                            inputFocusUp?.let { runCatching { it.requestFocus() }.isSuccess } ?: false
                        }
                        Key.DirectionDown -> {
                            inputFocusDown?.let { runCatching { it.requestFocus() }.isSuccess } ?: false
                        }
                        Key.DirectionLeft -> {
                            inputFocusLeft?.let { runCatching { it.requestFocus() }.isSuccess } ?: false
                        }
                        Key.DirectionRight -> {
                            inputFocusRight?.let { runCatching { it.requestFocus() }.isSuccess } ?: false
                        }
                        else -> false
                    }
                },
            ),
    ) {
        // Labels are limited to one line to fit the fixed button height.
        Text(
            text = label,
            fontWeight = FontWeight.Bold,
            style = androidx.compose.material3.MaterialTheme.typography.titleMedium,
            maxLines = 1,
        )
    }
}

private enum class PlaylistMethod {
    XTREAM,
    URL,
    LOCAL
}

private enum class PlaylistEditorMode { Create, Edit }

/**
 * The defaults describe a blank value and name with savedActive set to true.
 */
private data class PlaylistEditorSnapshot(
    val value: String = "",
    val name: String = "",
    val savedActive: Boolean = true,
)

/**
 * Rounded, bordered card with a bold title and a message. The action button appears only when both
 * actionText and onAction are given; it is then always enabled and uses the non-compact height.
 */
@Composable private fun AddoraEmptyState(title: String, message: String, actionText: String? = null, primary: Boolean = true, onAction: (() -> Unit)? = null) { Column(Modifier.fillMaxWidth().background(Lt.bgElevated,RoundedCornerShape(24.dp)).border(1.5.dp,Lt.stroke,RoundedCornerShape(24.dp)).padding(24.dp),verticalArrangement=Arrangement.spacedBy(12.dp)){Text(title,color=Lt.textHigh,style=MaterialTheme.typography.titleMedium,fontWeight=FontWeight.Black);Text(message,color=Lt.textMid,style=MaterialTheme.typography.bodyMedium);if(actionText!=null&&onAction!=null)FullWidthActionButton(actionText,true,primary,false,onClick=onAction)}}

/**
 * Formats a byte count with binary units and one decimal place in the US locale. For example, 1536
 * becomes "1.5 KB" and 5242880 becomes "5.0 MB". Values below 1024 print as the plain count, such
 * as "512 B".
 */
private fun Long.byteText(): String { val v=toDouble();return when{v>=1073741824->"%.1f GB".format(java.util.Locale.US,v/1073741824);v>=1048576->"%.1f MB".format(java.util.Locale.US,v/1048576);v>=1024->"%.1f KB".format(java.util.Locale.US,v/1024);else->"$this B"} }

/**
 * Groups digits in threes with dots by reversing the string, chunking it and reversing back. For
 * example, 1234567 becomes "1.234.567" and 999 stays "999".
 */
private fun Int.clean(): String = toString().reversed().chunked(3).joinToString(".").reversed()

/**
 * Builds a copy label that no existing account uses, ignoring case. The text is first cut back
 * before a " (Copiu " or " (Copy " suffix, so copying a copy does not stack suffixes. "Listă" is
 * used when nothing remains. Numbered candidates are then tried from 1 upward. Example: "Sport
 * (Copiu 1)", with that label already saved, becomes "Sport (Copiu 2)".
 */
private fun String.normalizedCopyName(existing: List<AccountEntity>): String {
    val base = substringBeforeLast(" (Copiu ").substringBeforeLast(" (Copy ").trim().ifBlank { "Listă" }
    var index = 1
    while (true) {
        val candidate = if (index == 1) "$base (Copiu 1)" else "$base (Copiu $index)"
        // The loop ends at the first free number; existing is finite, so a free candidate is
        // always reached.
        if (existing.none { it.label.equals(candidate, ignoreCase = true) }) return candidate
        index++
    }
}

// Text field that, on TV, opens a separate input dialog on Enter / D-pad center or a click
// instead of editing in place.
@Composable
private fun TvField(
    placeholder: String,
    value: String,
    kbType: KeyboardType,
    isPassword: Boolean = false,
    enabled: Boolean = true,
    compact: Boolean = false,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    up: FocusRequester? = null,
    down: FocusRequester? = null,
    left: FocusRequester? = null,
    right: FocusRequester? = null,
    onChange: (String) -> Unit,
) {
    val tv = isTv()
    // Dialog visibility is held per field; on TV the visible field itself never takes typed input.
    var showTvEditor by remember { mutableStateOf(false) }

    // Opens only on TV and only when enabled. The Boolean result doubles as the key handler's
    // consumed flag.
    fun openTvEditor(): Boolean {
        if (!tv || !enabled) return false
        showTvEditor = true
        return true
    }

    if (showTvEditor) {
        // Dismissing returns focus to this field, so the D-pad position is kept.
        val closeEditor = remember(focusRequester) {
            {
                showTvEditor = false
                runCatching { focusRequester?.requestFocus() }
                Unit
            }
        }
        // Done moves focus to the down neighbour, or back to this field when there is none, so
        // filling in values walks down the form.
        val finishEditor =
            remember(focusRequester, down) {
                {
                    showTvEditor = false
                    runCatching { (down ?: focusRequester)?.requestFocus() }
                    Unit
                }
            }
        // Dialog edits go straight to onChange, so the form updates on every keystroke, and Back
        // keeps the typed text rather than reverting it.
        TvInputDialog(
            title = placeholder,
            value = value,
            keyboardType = kbType,
            isPassword = isPassword,
            onValueChange = onChange,
            onDismiss = closeEditor,
            onDone = finishEditor,
        )
    }
    val transformation =
        if (isPassword) PasswordVisualTransformation()
        else VisualTransformation.None
    // On TV the IME action is None because the field is read-only; elsewhere it is Next.
    val imeAction = if (tv) ImeAction.None else ImeAction.Next
    val options = KeyboardOptions(keyboardType = kbType, imeAction = imeAction)
    val focusModifier =
        modifier
            .then(
                if (focusRequester != null) {
                    Modifier.focusRequester(focusRequester)
                } else {
                    Modifier
                }
            )
            .focusProperties(
                remember(up, down, left, right) {
                    {
                        up?.let { this.up = it }
                        down?.let { this.down = it }
                        left?.let { this.left = it }
                        right?.let { this.right = it }
                    }
                }
            )
            .onPreviewKeyEvent(
                remember(tv, enabled) {
                    { event ->
                        tv &&
                            enabled &&
                            event.type == KeyEventType.KeyUp &&
                            (event.key == Key.Enter || event.key == Key.DirectionCenter) &&
                            openTvEditor()
                    }
                }
            )
            .then(
                if (tv) {
                    Modifier.clickable(
                        enabled = enabled,
                        onClick =
                            remember(tv, enabled) {
                                { openTvEditor() }
                            },
                    )
                } else {
                    Modifier
                }
            )
            .fillMaxWidth()
    // Minimum height is 74dp on TV, 52dp when compact and 62dp otherwise. On TV, readOnly leaves
    // the visible field as a focus and click target only.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier =
            focusModifier
                .heightIn(min = if (tv) 74.dp else if (compact) 52.dp else 62.dp)
                .clip(RoundedCornerShape(LtRadius.md)),
        enabled = enabled,
        readOnly = tv,
        placeholder = {
            Text(
                placeholder,
                color = Lt.textLow,
                style = if (tv) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyLarge,
            )
        },
        visualTransformation = transformation,
        keyboardOptions = options,
        singleLine = true,
        interactionSource = remember { MutableInteractionSource() },
        colors =
            OutlinedTextFieldDefaults.colors(
                focusedTextColor = Lt.textHigh,
                unfocusedTextColor = Lt.textHigh,
                focusedContainerColor = Lt.bgSurface,
                unfocusedContainerColor = Lt.bgSurface,
                cursorColor = Lt.purpleHi,
                focusedBorderColor = Lt.purple,
                unfocusedBorderColor = Lt.stroke,
            ),
    )
}

// Helpers that read and update the TV editor visibility state and open the editor when TV mode and
// enabled state allow it.

private fun isTvEditorShown(showTvEditor: MutableState<Boolean>): Boolean = showTvEditor.value

/**
 * Writes the visibility flag held in the passed MutableState.
 */
private fun setTvEditorShown(showTvEditor: MutableState<Boolean>, value: Boolean) {
    showTvEditor.value = value
}

/**
 * Applies the same rule as TvField's local openTvEditor, but to a passed-in MutableState. When not
 * on TV or disabled, it returns false and leaves the state untouched.
 */
private fun openTvEditor(tv: Boolean, enabled: Boolean, showTvEditor: MutableState<Boolean>): Boolean {
    if (!tv || !enabled) return false
    setTvEditorShown(showTvEditor, true)
    return true
}

/**
 * Calls openTvEditor and discards whether the editor opened.
 */
private fun onOpenTvEditor(tv: Boolean, enabled: Boolean, showTvEditor: MutableState<Boolean>) {
    openTvEditor(tv, enabled, showTvEditor)
}

/**
 * Modal editor used by TvField. Text changes go through onValueChange on every keystroke. Done,
 * from the button or the keyboard, calls onDone; the Back button or an outside dismissal calls
 * onDismiss.
 */
@Composable
private fun TvInputDialog(
    title: String,
    value: String,
    keyboardType: KeyboardType,
    isPassword: Boolean,
    onValueChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onDone: () -> Unit,
) {
    // Null when no software keyboard controller is available; the show and hide calls below are
    // then skipped.
    val keyboard = LocalSoftwareKeyboardController.current
    val inputFocus = remember { FocusRequester() }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, fontWeight = FontWeight.Bold) },
        text = {
            Column {
                Text(
                    "Press OK to edit. Use Done/Next or Back when finished.",
                    color = Lt.textMid,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(LtSpace.md))
                // ImeAction.Done together with keyboardActions sends the keyboard's Done key to
                // onDone, the same as the Done button.
                OutlinedTextField(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = Modifier.fillMaxWidth().focusRequester(inputFocus),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = keyboardType,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = { onDone() },
                    ),
                    visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Lt.textHigh,
                        unfocusedTextColor = Lt.textHigh,
                        focusedContainerColor = Lt.bgElevated,
                        unfocusedContainerColor = Lt.bgElevated,
                        cursorColor = Lt.purpleHi,
                        focusedBorderColor = Lt.purple,
                        unfocusedBorderColor = Lt.stroke,
                    ),
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = onDone,
                modifier = Modifier.focusBoost(scale = 1.04f, onClick = onDone),
            ) { Text("Done") }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.focusBoost(scale = 1.04f, onClick = onDismiss),
            ) { Text("Back") }
        },
        containerColor = Lt.bgSurface,
        titleContentColor = Lt.textHigh,
        textContentColor = Lt.textMid,
    )

    // Focus the input and bring up the keyboard when the dialog opens.
    LaunchedEffect(Unit) {
        // Runs once when the dialog enters composition: it focuses the input, then asks for the
        // soft keyboard so typing can start at once.
        inputFocus.requestFocus()
        keyboard?.show()
    }
    DisposableEffect(Unit) {
        onDispose {
            // Hides the keyboard when the dialog leaves composition, whichever action closed it.
            keyboard?.hide()
        }
    }
}

/**
 * Day, short month name and four-digit year, in the default locale read when this top-level
 * property is initialized; a later locale change does not affect it.
 */
private val DATE_FMT = SimpleDateFormat("d MMM yyyy", Locale.getDefault())

// Unset or non-positive timestamps render as a dash.
private fun formatDate(ms: Long): String =
    if (ms <= 0L) "—" else DATE_FMT.format(Date(ms))
