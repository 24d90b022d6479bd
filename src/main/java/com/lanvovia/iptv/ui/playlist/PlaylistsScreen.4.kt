package com.lanvovia.iptv.ui.playlist

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvovia.iptv.ui.components.focusBoost
import com.lanvovia.iptv.ui.components.isTv
import com.lanvovia.iptv.ui.components.isWide
import com.lanvovia.iptv.ui.theme.Lt
import com.lanvovia.iptv.ui.theme.LtShape
import com.lanvovia.iptv.ui.theme.LtSpace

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
    val configuration = LocalConfiguration.current
    val isTv = isTv()
    // TV counts as wide for every size choice below.
    val isWide = isWide() || isTv
    val isXtream = form.mode == PlaylistInputMode.XTREAM
    // Short screens (e.g. phones in landscape) get tighter spacing and smaller type.
    val isLandscape = configuration.screenWidthDp > configuration.screenHeightDp
    // Below 560dp of height (for example a phone in landscape), spacing, header and type all
    // shrink.
    val isCompactHeight = configuration.screenHeightDp < 560
    // TV wins over compact height, and compact height wins over wide. An 800x400dp phone in
    // landscape gets 8dp.
    val fieldSpacing = if (isTv) 18.dp else if (isCompactHeight) 8.dp else if (isWide) 14.dp else 10.dp
    // The cap depends on width first, then orientation. An 800x400dp landscape phone gets 560dp,
    // and any screen at least 900dp wide gets 660dp.
    val outerMax = if (isTv) 920.dp else if (configuration.screenWidthDp >= 900) 660.dp else if (isLandscape) 560.dp else 420.dp
    val horizontalPad = if (isTv) 96.dp else if (isWide) 40.dp else 20.dp
    // Username and password share one row only on TV or at 900dp width and up; otherwise they are
    // stacked.
    val useSideBySideCredentials = isTv || configuration.screenWidthDp >= 900
    // canAdd is false during a save, so Add stays disabled even though its label switches to
    // "Adding...".
    val canAdd = !form.saving && form.canSubmit()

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

    // Only one of the server and link fields exists in each mode, so neighbours point at whichever
    // is present. A requester for the absent field has no node, and its requestFocus would fail.
    val primaryUrlFocus = if (isXtream) serverFocus else m3uFocus
    // A disabled Add button cannot take focus, so while the form is incomplete, D-pad from the EPG
    // field skips straight to the mode toggle.
    val modeFirstFocus = if (canAdd) addFocus else modeFocus

    // Auto-focus the close button when the form appears on TV.
    LaunchedEffect(isTv) {
        // requestFocus throws IllegalStateException if the requester is not attached yet.
        // runCatching drops that failure, and the screen then opens with no forced focus. The
        // effect is keyed on isTv, so it runs on entry and again only if that value changes.
        if (isTv) runCatching { closeFocus.requestFocus() }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Lt.bgRoot)
            .systemBarsPadding(),
    ) {
        val headerHeight = if (isTv) 88.dp else if (isCompactHeight) 58.dp else 72.dp
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(headerHeight)
                .padding(horizontal = if (isTv) 28.dp else 12.dp),
        ) {
            // Disabled during a save so the form cannot be dismissed mid-request. focusBoost gets
            // the same enabled flag and the same click action. Down and right both lead to the
            // Name field.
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
            LibertyBrandHeader(
                compact = isCompactHeight,
                modifier = Modifier.align(Alignment.Center),
            )
        }

        // weight(1f) gives the body all the height left below the header. The IME and
        // navigation-bar insets shrink that area, so the centred, scrollable form stays above the
        // keyboard.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .imePadding()
                .navigationBarsPadding(),
        ) {
            // Horizontal padding is applied before the width cap, so the content width is
            // min(screen width - 2 * horizontalPad, outerMax). On a 1280dp TV that is min(1280 -
            // 192, 920) = 920dp. On a 400dp portrait phone it is min(400 - 40, 420) = 360dp. The
            // padding after verticalScroll sits inside the scrolling area, so the top and bottom
            // gaps scroll with the content.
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

                // Each onUpdate call fills exactly one slot and passes null for the other six. The
                // mode toggle below passes only the mode.
                Field(
                    "Name", form.label, KeyboardType.Text, enabled = !form.saving, compact = isCompactHeight,
                    focusRequester = nameFocus,
                    inputFocusUp = closeFocus,
                    inputFocusDown = primaryUrlFocus,
                    inputFocusLeft = closeFocus,
                    inputFocusRight = primaryUrlFocus,
                ) { onUpdate(null, it, null, null, null, null, null) }.let {
                    // D-pad up/left returns to the close button; down/right goes to
                    // the first URL field of the current mode.
                    Spacer(Modifier.height(fieldSpacing))
                }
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
                    if (useSideBySideCredentials) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(fieldSpacing),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // In the row, both credential fields go up to the server field and
                            // down to the EPG field. Left/right steps server → username → password
                            // → EPG.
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
                        // Stacked, each credential field steps one field up or down, and password
                        // leads down to the EPG field.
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
                    // The link field takes the server field's place in the focus chain: Name above
                    // it, EPG below it.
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
                        text = "Raw M3U playlists are not supported yet. Use Xtream credentials or an Xtream-style M3U link containing username and password.",
                        color = Lt.textLow,
                        style = if (isTv) androidx.compose.material3.MaterialTheme.typography.bodyMedium else androidx.compose.material3.MaterialTheme.typography.labelMedium,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(fieldSpacing))
                    HorizontalDivider(color = Lt.stroke)
                    Spacer(Modifier.height(fieldSpacing))
                }
                // Up/left goes to the last credential field (password) in Xtream mode, and to the
                // link field otherwise. Down/right follows modeFirstFocus, so it skips Add while
                // Add is disabled.
                Field(
                    "EPG URL", form.epgUrl, KeyboardType.Uri, enabled = !form.saving, compact = isCompactHeight,
                    focusRequester = epgFocus,
                    inputFocusUp = if (isXtream) passFocus else m3uFocus,
                    inputFocusDown = modeFirstFocus,
                    inputFocusLeft = if (isXtream) passFocus else m3uFocus,
                    inputFocusRight = modeFirstFocus,
                ) { onUpdate(null, null, null, null, null, null, it) }

                // The error text is shown only when form.error is non-null.
                form.error?.let { error ->
                    Spacer(Modifier.height(if (isCompactHeight) 8.dp else LtSpace.md))
                    Text(
                        text = error,
                        color = Lt.danger,
                        style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }

                // The loading label, bar and percentage appear only while saving.
                if (form.saving) {
                    Spacer(Modifier.height(if (isCompactHeight) 10.dp else LtSpace.lg))
                    Text(
                        text = form.loadingLabel.ifBlank { "Loading..." },
                        color = Lt.textHigh,
                        style = androidx.compose.material3.MaterialTheme.typography.titleMedium,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(8.dp))
                    // Progress is clamped to 0..1 so an out-of-range value never overdraws the
                    // track.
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
                    // toInt truncates toward zero, and the result is clamped: 0.456 shows "45%",
                    // 1.2 shows "100%", and -0.1 shows "0%".
                    Text(
                        text = "${(form.progress * 100).toInt().coerceIn(0, 100)}%",
                        color = Lt.textLow,
                        style = androidx.compose.material3.MaterialTheme.typography.labelMedium,
                    )
                }

                Spacer(Modifier.height(if (isCompactHeight) 12.dp else LtSpace.lg))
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
                Spacer(Modifier.height(if (isCompactHeight) 8.dp else LtSpace.md))
                val modeButtonLabel = if (isXtream) "Use Xtream/M3U link" else "Back to Xtream API"
                // Up/left returns to Add only when Add is enabled and can hold focus; otherwise it
                // goes back to the EPG field. Pressing this flips between the two modes, and the
                // next composition swaps which URL fields are shown.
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
                Spacer(Modifier.height(if (isCompactHeight) 4.dp else LtSpace.sm))
                // Back has no down neighbour. Right wraps to the close button at the top, so D-pad
                // can cycle through the whole form.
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
 * Xtream needs server, username and password. The link mode needs only the link. Name and EPG URL
 * are never checked, so both may stay empty. Whitespace-only input counts as blank.
 */
private fun PlaylistFormState.canSubmit(): Boolean {
    if (mode == PlaylistInputMode.XTREAM) {
        return server.isNotBlank() && username.isNotBlank() && password.isNotBlank()
    }
    return m3uUrl.isNotBlank()
}

/**
 * Brand title shown centred in the header. Compact mode uses a smaller title and drops the tagline
 * so it fits the 58dp header.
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
    // Focus is forced on only when a requester is given, so fields without one keep default
    // focusability.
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
                    // The same requester is attached here and on the text field below. Both nodes
                    // carry identical key handlers, so routing is the same whichever of them ends
                    // up focused.
                    Modifier.focusRequester(focusRequester)
                } else Modifier,
            )
            .then(
                // D-pad routing between fields on TV. `requestFocus()` throws
                // `IllegalStateException` when the target node is detached or
                // cannot take focus, so each call is wrapped in runCatching.
                Modifier.onKeyEvent { keyEvent ->
                    if (keyEvent.type != KeyEventType.KeyDown) return@onKeyEvent false
                    // Returns true only when the neighbour actually took focus, which consumes the
                    // key. With no neighbour set, or a failed request, it returns false and
                    // default focus search handles the key. Only KeyDown is handled, so the
                    // matching KeyUp always passes through.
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
        verticalArrangement = Arrangement.spacedBy(if (compact) 3.dp else 5.dp),
    ) {
        Text(
            text = label.uppercase(),
            color = Lt.textLow,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.1.sp,
            style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(start = LtSpace.md),
        )
        // Password fields are masked through the visual transformation only; the value passed back
        // to onValueChange is unmasked.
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
                        // This handler sees the key before the column's, because key events go to
                        // the focused node first. While a left or right neighbour is set, those
                        // keys move focus instead of the text cursor. When this returns false, the
                        // event reaches the column handler, which has the same neighbours and
                        // gives the same result.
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
 * Full-width button with the same D-pad neighbour routing as Field. Height is 58dp on TV, 42dp
 * when compact, and 44dp otherwise.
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
    // Content colour is the same for both variants. Primary differs only in fill and the lack of a
    // border, and the disabled colours keep a disabled Add visibly dimmed.
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = LtShape.lg,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (primary) Lt.purpleHi else Lt.capsuleFill,
            contentColor = if (primary) Lt.textHigh else Lt.textHigh,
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
                    when (keyEvent.key) {
                        // Like the field handlers, this consumes the key only when the neighbour
                        // actually took focus, so a button with no neighbour in a direction keeps
                        // default focus search.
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
        Text(
            text = label,
            fontWeight = FontWeight.Bold,
            style = androidx.compose.material3.MaterialTheme.typography.titleMedium,
            maxLines = 1,
        )
    }
}
