package com.lanvovia.iptv.ui.playlist

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lanvovia.iptv.ui.components.PrimaryButton
import com.lanvovia.iptv.ui.components.isTv
import com.lanvovia.iptv.ui.components.isWide
import com.lanvovia.iptv.ui.theme.Lt
import com.lanvovia.iptv.ui.theme.LtSpace

@Composable
fun PlaylistsScreen(
    viewModel: PlaylistsViewModel,
    initialShowAdd: Boolean = false,
    onBack: () -> Unit,
    onActivated: () -> Unit
) {
    val accounts by viewModel.accounts.collectAsState()
    val active by viewModel.activeServerUser.collectAsState()
    val form by viewModel.form.collectAsState()
    // Keyed on initialShowAdd, so a new value from the caller resets the form's visibility instead
    // of keeping the old choice.
    var showAdd by remember(initialShowAdd) { mutableStateOf(initialShowAdd) }
    val tv = isTv()
    // TV layouts always use the wide spacing, whatever the reported width.
    val wide = isWide() || tv

    // Open the add form automatically when there are no saved playlists.
    LaunchedEffect(accounts, showAdd, form.saving) {
        // A null list means not loaded yet, so this opens the form only for a loaded, empty list.
        // Skipping while saving stops it reopening the form during an add that is still in
        // progress. Cancelling with an empty list makes showAdd false, and this effect then opens
        // the form again.
        if (accounts?.isEmpty() == true && !showAdd && !form.saving) {
            showAdd = true
        }
    }

    if (showAdd) {
        AddPlaylistSourceScreen(
            state = form,
            onUpdate = viewModel::update,
            onAdd = {
                viewModel.add {
                    // Runs from add's callback: the form is closed first, then the caller is told
                    // a playlist became active.
                    showAdd = false
                    onActivated()
                }
            },
            onCancel = {
                if (!form.saving) {
                    // Cancel does nothing while a save is running. If the screen was opened
                    // straight into add mode, cancel leaves the screen rather than revealing the
                    // list underneath.
                    if (initialShowAdd) onBack() else showAdd = false
                }
            }
        )
        // The form replaces the whole screen, so nothing below is composed while it is open.
        return
    }

    val savedPlaylists = accounts
    // Null is the loading state and is kept apart from an empty list, which gets its own
    // empty-state view further down.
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
                        // TV gets no back arrow in the top bar, only the add action.
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                        }
                    }
                },
                actions = {
                    if (tv) {
                        // TV shows an icon-only add button, so its contentDescription is the only
                        // label. The text button below carries visible text and leaves its icon
                        // unlabelled.
                        IconButton(onClick = { showAdd = true }) {
                            Icon(Icons.Filled.Add, contentDescription = "Add playlist")
                        }
                    } else {
                        TextButton(onClick = { showAdd = true }) {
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
            // Reached only with a loaded list, and showAdd is always false here because the form
            // returned earlier.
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
                    PrimaryButton(text = "Add a playlist", icon = Icons.Filled.Add, onClick = { showAdd = true })
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(
                        horizontal = if (tv) 56.dp else if (wide) LtSpace.screenWide else LtSpace.screen,
                        vertical = if (tv) 32.dp else LtSpace.lg
                    ),
                    verticalArrangement = Arrangement.spacedBy(if (tv) LtSpace.lg else LtSpace.sm)
                ) {
                    item(key = "playlist_header") {
                        playlistHeader(showAdd = { showAdd = true }, tv = tv)
                    }
                    // Account ids are the item keys, so they must be unique: LazyColumn throws on
                    // duplicate keys. Stable keys keep each row's state attached to its account
                    // when the list changes.
                    items(savedPlaylists, key = { it.id }) { account ->
                        accountItem(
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
