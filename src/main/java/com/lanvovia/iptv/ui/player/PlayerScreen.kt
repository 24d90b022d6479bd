/*
 * Plays a stream full-screen: EpisodeScreen and OfflineDetailScreen are the same PlayerScreen
 * under other routes, and PlayerViewModel decides what URL each route plays. PlayerScreen owns one
 * PlayerEngine for its lifetime, copies the engine's listener callbacks and polled position into
 * Compose state, and loads the engine whenever the ViewModel publishes a new URL. Controls are
 * PlayerControl values filtered by lock, live and favourite state and split by ordinal into a top
 * bar and a centre row. Resize mode, subtitle choice and progress go back to the ViewModel to be
 * saved.
 */
package com.lanvovia.iptv.ui.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.lanvovia.iptv.player.PlayerEngine
import com.lanvovia.iptv.ui.components.OptionItem
import com.lanvovia.iptv.ui.components.focusBoost
import com.lanvovia.iptv.ui.theme.Lt
import com.lanvovia.iptv.ui.theme.LtShape
import com.lanvovia.iptv.ui.theme.LtSpace
import kotlinx.coroutines.delay

/** Route `episode/{id}/{ext}/{name}`: the player in episode mode (PlayerViewModel reads "ext"). */
@Composable
fun EpisodeScreen(onBack: () -> Unit, viewModel: PlayerViewModel = hiltViewModel()) = PlayerScreen(onBack, viewModel)

/** Route `offline/{downloadId}/{name}`: the player on a completed download's local file. */
@Composable
fun OfflineDetailScreen(onBack: () -> Unit, viewModel: PlayerViewModel = hiltViewModel()) = PlayerScreen(onBack, viewModel)

/**
 * Full-screen player over one [PlayerEngine]: video surface, loading and error text, the controls
 * in [PlayerControl] order and, for live TV, the mini guide. Progress is saved every 10 s while
 * playing and when the screen leaves.
 */
@Composable
fun PlayerScreen(onBack: () -> Unit, viewModel: PlayerViewModel = hiltViewModel()) {
    val context = LocalContext.current
    val ui by viewModel.ui.collectAsState()
    // Remembered so one engine lasts as long as this screen; it gets the application context, so
    // it holds no reference to the Activity.
    val engine = remember { PlayerEngine(context.applicationContext) }
    // Stays null until the first load; it feeds the PlayerView and keys the polling loop.
    var player by remember { mutableStateOf<ExoPlayer?>(null) }
    var buffering by remember { mutableStateOf(false) }
    var isPlaying by remember { mutableStateOf(false) }
    var engineError by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }
    // Makes sure the saved subtitle is applied once, not on every later state change.
    var subtitleRestored by remember { mutableStateOf(false) }
    // FILL until the saved mode is read when a URL loads.
    var resizeMode by remember { mutableIntStateOf(PlayerEngine.Resize.FILL) }
    var locked by remember { mutableStateOf(false) }
    var controlsShown by remember { mutableStateOf(true) }
    // The open track picker, SUBTITLES or AUDIO; non-null also enables the Back handler that
    // closes it.
    var picker by remember { mutableStateOf<PlayerControl?>(null) }
    var position by remember { mutableLongStateOf(0L) }
    var duration by remember { mutableLongStateOf(0L) }

    // Keyed on the remembered engine, so the listener is added once and onDispose runs only when
    // the screen leaves.
    DisposableEffect(engine) {
        engine.addListener(object : PlayerEngine.Listener {
            override fun onState(loading: Boolean, playing: Boolean) {
                buffering = loading
                isPlaying = playing
                // Waits for the first settled state that lists subtitle tracks, since a saved id
                // can only match a track that exists; the flag is set first so later callbacks
                // skip this.
                if (!loading && !subtitleRestored && engine.subtitleTracks().isNotEmpty()) {
                    subtitleRestored = true
                    viewModel.savedSubtitleId()?.let(engine::selectSubtitle)
                }
            }
            // Kept apart from the ViewModel's error, which wins when both exist.
            override fun onError(msg: String) { engineError = msg }
            override fun onInfo(msg: String) { info = msg }
        })
        onDispose {
            // Leaving saves where playback stands (a resume point, or watched past 90%).
            if (engine.get() != null) viewModel.saveProgress(engine.position(), engine.duration())
            // Destroyed only after the save, because the save reads position and duration from the
            // engine.
            engine.destroy()
        }
    }
    // Reruns on every new URL, such as a live channel switch, and clears the previous engine
    // error; a null URL loads nothing.
    LaunchedEffect(ui.url) {
        val url = ui.url ?: return@LaunchedEffect
        engineError = null
        // Read once the ViewModel knows the playlist (it sets its settings key before the URL).
        val settings = viewModel.playbackSettings()
        resizeMode = viewModel.savedResizeMode()
        // Starts at ui.resumeMs only when the resumePlayback setting is on, otherwise from 0.
        engine.load(url, ui.isLive, if (settings.resumePlayback) ui.resumeMs else 0L)
        engine.applyLanguagePreferences(settings.audioLanguage, settings.subtitleLanguage)
        // Publishing the player after load attaches it to the PlayerView and starts the polling
        // loop.
        player = engine.get()
    }
    // Polls every 500 ms while a player exists, updating position and duration for the progress
    // bar. Saving on every 20th tick gives the 10 s interval, and only while playing, so a paused
    // video is not saved over and over.
    LaunchedEffect(player) {
        var tick = 0
        while (player != null) {
            position = engine.position()
            duration = engine.duration()
            if (++tick % 20 == 0 && engine.isPlaying()) viewModel.saveProgress(position, duration)
            delay(500)
        }
    }
    LaunchedEffect(info) {
        // Hides the message after 4 s; a new message restarts the timer, but setting the same text
        // again leaves the key unchanged and does not.
        if (info != null) { delay(4_000); info = null }
    }
    // Active only while a picker is open; Back then closes it instead of leaving the player.
    BackHandler(enabled = picker != null) { picker = null }

    // Both button rows route here, so they share one action table.
    fun onControl(control: PlayerControl) {
        when (control) {
            PlayerControl.UNLOCK -> locked = false
            PlayerControl.CLOSE -> onBack()
            PlayerControl.FAVORITE -> viewModel.toggleFavorite {}
            // Cycles FIT to FILL to ZOOM and back to FIT; any other mode goes to FIT. Each press
            // is saved at once.
            PlayerControl.RESIZE -> {
                resizeMode = when (resizeMode) {
                    PlayerEngine.Resize.FIT -> PlayerEngine.Resize.FILL
                    PlayerEngine.Resize.FILL -> PlayerEngine.Resize.ZOOM
                    else -> PlayerEngine.Resize.FIT
                }
                viewModel.saveResizeMode(resizeMode)
            }
            // Opens the picker; its options are read from the engine when it draws.
            PlayerControl.SUBTITLES, PlayerControl.AUDIO -> picker = control
            // Locking also closes any open picker.
            PlayerControl.LOCK -> { locked = true; picker = null }
            // REPLAY and FORWARD seek 10 000 ms back or forward.
            PlayerControl.REPLAY -> engine.seekBy(-10_000)
            PlayerControl.PLAY -> engine.togglePlay()
            PlayerControl.FORWARD -> engine.seekBy(10_000)
        }
    }

    // A tap anywhere toggles the controls, except while locked, when only the UNLOCK button
    // responds.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable { if (!locked) controlsShown = !controlsShown },
    ) {
        // The built-in PlayerView controller is turned off so only these Compose controls appear,
        // and keepScreenOn keeps the display awake; update reassigns player and resizeMode
        // whenever they change.
        AndroidView(
            factory = { PlayerView(it).apply { useController = false; keepScreenOn = true } },
            update = { it.player = player; it.resizeMode = resizeMode },
            modifier = Modifier.fillMaxSize(),
        )
        // The ViewModel's error wins over the engine's, and any error hides the loading indicator.
        val error = ui.errorMessage ?: engineError
        when {
            error != null -> Text(
                error,
                color = Lt.textHigh,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.align(Alignment.Center).padding(LtSpace.xl),
            )
            ui.isLoading || buffering -> Column(
                Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(LtSpace.md),
            ) {
                CircularProgressIndicator(color = Lt.purple)
                Text("Loading…", color = Lt.textMid)
            }
        }

        // Keeps PlayerControl declaration order. Locked, only UNLOCK passes; unlocked, every other
        // control passes, with FAVORITE also needing ui.canToggleFavorite and REPLAY and FORWARD
        // also needing a non-live stream.
        val shown = PlayerControl.entries.filter {
            when (it) {
                PlayerControl.UNLOCK -> locked
                PlayerControl.FAVORITE -> !locked && ui.canToggleFavorite
                PlayerControl.REPLAY, PlayerControl.FORWARD -> !locked && !ui.isLive
                else -> !locked
            }
        }
        // Shown while locked even with controls hidden, so UNLOCK stays reachable; the title is
        // left out then.
        if (controlsShown || locked) {
            Row(
                Modifier.align(Alignment.TopStart).fillMaxWidth().background(Lt.gradientHeroScrim).padding(LtSpace.lg),
                horizontalArrangement = Arrangement.spacedBy(LtSpace.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (!locked) {
                    Text(
                        ui.title,
                        color = Lt.textHigh,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                }
                // Controls declared up to LOCK go in this top bar and those after it in the centre
                // row, so reordering the enum moves buttons between rows.
                shown.filter { it.ordinal <= PlayerControl.LOCK.ordinal }.forEach {
                    ControlButton(it, ui.isFavorite, isPlaying) { onControl(it) }
                }
            }
        }
        if (controlsShown && !locked) {
            Row(
                Modifier.align(Alignment.Center),
                horizontalArrangement = Arrangement.spacedBy(LtSpace.xl),
            ) {
                shown.filter { it.ordinal > PlayerControl.LOCK.ordinal }.forEach {
                    ControlButton(it, ui.isFavorite, isPlaying) { onControl(it) }
                }
            }
            // Only for non-live streams with a known duration, which also keeps the division off
            // zero: 30 000 of 120 000 ms gives 0.25, and coerceIn clamps any overshoot to 1.
            if (!ui.isLive && duration > 0) {
                LinearProgressIndicator(
                    progress = { (position.toFloat() / duration).coerceIn(0f, 1f) },
                    color = Lt.purple,
                    trackColor = Lt.stroke,
                    modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(LtSpace.xl),
                )
            }
            // Picking the channel already playing is ignored; a switch reports its message through
            // the info pill.
            if (ui.isLive && ui.guideChannels.isNotEmpty()) {
                MiniGuide(
                    channels = ui.guideChannels,
                    currentId = ui.currentLiveStreamId,
                    onPick = { ch ->
                        if (ch.streamId != ui.currentLiveStreamId) viewModel.switchLiveChannel(ch) { info = it }
                    },
                    onFavorite = { ch -> viewModel.toggleGuideFavorite(ch) {} },
                    modifier = Modifier.align(Alignment.CenterStart).padding(top = 88.dp),
                )
            }
        }
        // Options are rebuilt from the engine's current tracks on each recomposition.
        picker?.let { control ->
            val options = if (control == PlayerControl.AUDIO) {
                engine.audioTracks().map { OptionItem(it.id, it.label, it.isSelected) }
            } else {
                val tracks = engine.subtitleTracks()
                // Subtitles always lead with "Off" (null id), selected when no track is; audio has
                // no Off, and an audio option without id is ignored.
                listOf(OptionItem(null, "Off", tracks.none { it.isSelected })) +
                    tracks.map { OptionItem(it.id, it.label, it.isSelected) }
            }
            TrackPicker(
                title = if (control == PlayerControl.AUDIO) "Audio" else "Subtitles",
                options = options,
                modifier = Modifier.align(Alignment.CenterEnd),
            ) { option ->
                if (control == PlayerControl.AUDIO) {
                    option.id?.let(engine::selectAudio)
                } else {
                    // A subtitle choice, including Off as null, is applied and saved for the next
                    // load; any pick closes the picker.
                    engine.selectSubtitle(option.id)
                    viewModel.saveSubtitleId(option.id)
                }
                picker = null
            }
        }
        // Stays until the 4 s timer above clears it.
        info?.let {
            Text(
                it,
                color = Lt.textHigh,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 56.dp)
                    .clip(LtShape.pill)
                    .background(Lt.bgElevated)
                    .padding(horizontal = LtSpace.lg, vertical = LtSpace.sm),
            )
        }
    }
}

/**
 * Draws one control as a round focusable button whose icon and label come from controlLook; the
 * label doubles as content description, and a favourite heart takes the danger colour.
 */
@Composable
private fun ControlButton(control: PlayerControl, isFavorite: Boolean, playing: Boolean, onClick: () -> Unit) {
    val (icon, label) = controlLook(control, isFavorite, playing)
    Box(
        Modifier
            .clip(CircleShape)
            .background(Lt.bgElevated.copy(alpha = 0.8f))
            .focusBoost(scale = 1.12f, onClick = onClick)
            .padding(10.dp),
    ) {
        Icon(icon, contentDescription = label, tint = if (control == PlayerControl.FAVORITE && isFavorite) Lt.danger else Lt.textHigh)
    }
}

/**
 * FAVORITE and PLAY change with isFavorite and the engine's playing state, so the icon shows what
 * a press will do.
 */
private fun controlLook(control: PlayerControl, isFavorite: Boolean, playing: Boolean): Pair<ImageVector, String> =
    when (control) {
        PlayerControl.UNLOCK -> Icons.Filled.LockOpen to "Unlock"
        PlayerControl.CLOSE -> Icons.Filled.Close to "Close"
        PlayerControl.FAVORITE ->
            if (isFavorite) Icons.Filled.Favorite to "Remove from favorites" else Icons.Filled.FavoriteBorder to "Add to favorites"
        PlayerControl.RESIZE -> Icons.Filled.AspectRatio to "Resize"
        PlayerControl.SUBTITLES -> Icons.Filled.Subtitles to "Subtitles"
        PlayerControl.AUDIO -> Icons.Filled.Audiotrack to "Audio"
        PlayerControl.LOCK -> Icons.Filled.Lock to "Lock"
        PlayerControl.REPLAY -> Icons.Filled.Replay10 to "Back 10 seconds"
        PlayerControl.PLAY -> if (playing) Icons.Filled.Pause to "Pause" else Icons.Filled.PlayArrow to "Play"
        PlayerControl.FORWARD -> Icons.Filled.Forward10 to "Forward 10 seconds"
    }

/** Live channels around the playing one, each with now/next and a favourite toggle. */
@Composable
private fun MiniGuide(
    channels: List<LiveMiniGuideChannel>,
    currentId: Int?,
    onPick: (LiveMiniGuideChannel) -> Unit,
    onFavorite: (LiveMiniGuideChannel) -> Unit,
    modifier: Modifier,
) {
    // Stream ids key the rows, so each must appear once; the playing channel is highlighted by
    // matching currentId.
    LazyColumn(
        modifier.width(320.dp).fillMaxHeight().padding(LtSpace.md),
        verticalArrangement = Arrangement.spacedBy(LtSpace.xs),
    ) {
        items(channels, key = { it.streamId }) { ch ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(LtShape.card)
                    .background(if (ch.streamId == currentId) Lt.purpleLo else Lt.bgCard.copy(alpha = 0.85f))
                    .focusBoost(scale = 1.03f) { onPick(ch) }
                    .padding(LtSpace.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Now and next lines appear only when the guide has those titles.
                Column(Modifier.weight(1f)) {
                    Text(ch.name, color = Lt.textHigh, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    ch.nowTitle?.let { Text("Now: $it", color = Lt.textMid, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                    ch.nextTitle?.let { Text("Next: $it", color = Lt.textLow, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                }
                // The heart has its own focus target and click, so it toggles the favourite apart
                // from the row's pick.
                Icon(
                    if (ch.isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    contentDescription = if (ch.isFavorite) "Remove ${ch.name} from favorites" else "Add ${ch.name} to favorites",
                    tint = if (ch.isFavorite) Lt.danger else Lt.textMid,
                    modifier = Modifier.size(36.dp).clip(CircleShape).focusBoost { onFavorite(ch) }.padding(6.dp),
                )
            }
        }
    }
}

/**
 * Lists options as focusable rows with the selected one bold and highlighted; "No tracks" shows
 * only for an empty list, which subtitles never give because of Off.
 */
@Composable
private fun TrackPicker(title: String, options: List<OptionItem>, modifier: Modifier, onPick: (OptionItem) -> Unit) {
    Column(
        modifier.width(300.dp).padding(LtSpace.lg).clip(LtShape.card).background(Lt.bgSurface).padding(LtSpace.md),
        verticalArrangement = Arrangement.spacedBy(LtSpace.xs),
    ) {
        Text(title, color = Lt.textHigh, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        if (options.isEmpty()) Text("No tracks", color = Lt.textMid)
        options.forEach { option ->
            Text(
                option.label,
                color = if (option.isSelected) Lt.purpleHi else Lt.textHigh,
                fontWeight = if (option.isSelected) FontWeight.Bold else FontWeight.Normal,
                modifier = Modifier.fillMaxWidth().clip(LtShape.pill).focusBoost { onPick(option) }.padding(LtSpace.sm),
            )
        }
    }
}
