/*
 * Draws the SaaS sign-in screen from the view model's state flow: the login form, or in its place
 * the panel for a blocking answer, with an announcement dialog over either. Every field edit, the
 * password eye and the Sign in button call straight back into the view model, which owns all the
 * state, so the screen keeps none of its own. The help text and the force-update button open their
 * links through openUrl, which swallows any failure to start an activity.
 */
package com.lanvovia.iptv.ui.saas

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.lanvovia.iptv.R
import com.lanvovia.iptv.ui.components.PrimaryButton
import com.lanvovia.iptv.ui.components.focusBoost
import com.lanvovia.iptv.ui.components.isTv
import com.lanvovia.iptv.ui.theme.Lt
import com.lanvovia.iptv.ui.theme.LtShape
import com.lanvovia.iptv.ui.theme.LtSpace

/**
 * SaaS sign-in: username and password go to the account service, and a linked account's IPTV
 * line becomes the active playlist before [onLinked] runs. Maintenance, force update and app
 * disabled answers replace the form with their panel.
 */
@Composable
fun SaasLoginScreen(
    onBack: () -> Unit,
    onLinked: () -> Unit,
    viewModel: SaasLoginViewModel = hiltViewModel(),
) {
    // Each state the view model publishes recomposes the screen; nothing here writes to the state.
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    // On TV the column is wider (520 dp rather than 420 dp), has more padding and uses a larger
    // title in LoginForm.
    val tv = isTv()
    // Back always leaves through onBack, even while a login is loading or a blocking panel is
    // showing.
    BackHandler(onBack = onBack)

    Box(Modifier.fillMaxSize().background(Lt.gradientScreen), contentAlignment = Alignment.Center) {
        // widthIn caps the width before fillMaxWidth, so a wide screen gets a 520 dp column while
        // a narrow phone uses its full width; verticalScroll lets a tall form scroll.
        Column(
            modifier = Modifier
                .widthIn(max = if (tv) 520.dp else 420.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(if (tv) LtSpace.screenWide else LtSpace.screen),
            verticalArrangement = Arrangement.spacedBy(LtSpace.md),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Copied into a local so the null check smart-casts; while it is set the form is not
            // composed, so no login can be submitted.
            val blocking = state.blockingState
            if (blocking != null) {
                BlockingPanel(blocking) { openUrl(context, it) }
            } else {
                // onLinked goes to the view model, so navigation happens only when login calls it,
                // not when the button is pressed.
                LoginForm(state, tv, viewModel) { viewModel.login(onLinked) }
            }
        }
    }

    // Drawn whichever branch is showing; tapping outside and OK both call dismissAnnouncement, the
    // only way this screen clears it.
    state.announcement?.let { text ->
        AlertDialog(
            onDismissRequest = viewModel::dismissAnnouncement,
            title = { Text(stringResource(R.string.app_name), fontWeight = FontWeight.Bold) },
            text = { Text(text) },
            confirmButton = {
                TextButton(onClick = viewModel::dismissAnnouncement) {
                    // The platform's own localised OK string, so the app needs no string of its
                    // own for it.
                    Text(stringResource(android.R.string.ok), color = Lt.purpleHi)
                }
            },
            containerColor = Lt.bgSurface,
            titleContentColor = Lt.textHigh,
            textContentColor = Lt.textMid,
        )
    }
}

/**
 * Emits its children straight into the caller's Column, so they take its spacing and centring. The
 * button is disabled while loading and keyboard Done checks loading itself, so neither path starts
 * a second login while one is running.
 */
@Composable
private fun LoginForm(state: SaasLoginUiState, tv: Boolean, viewModel: SaasLoginViewModel, submit: () -> Unit) {
    val context = LocalContext.current
    // Read during composition because stringResource cannot be called inside the click lambda
    // below.
    val supportUrl = stringResource(R.string.saas_support_url_fallback)
    Text(
        stringResource(R.string.app_name),
        color = Lt.textHigh,
        fontWeight = FontWeight.Bold,
        style = if (tv) MaterialTheme.typography.displaySmall else MaterialTheme.typography.headlineMedium,
    )
    Text(
        stringResource(R.string.saas_login_subtitle),
        color = Lt.textMid,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyLarge,
    )
    // One colour set shared by both fields so they look alike.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedContainerColor = Lt.capsuleFill,
        unfocusedContainerColor = Lt.capsuleFill,
        focusedBorderColor = Lt.purple,
        unfocusedBorderColor = Lt.stroke,
    )
    // The text comes from state, so each keystroke goes through updateUsername and back before it
    // shows; Next moves on to the password field.
    OutlinedTextField(
        value = state.username,
        onValueChange = viewModel::updateUsername,
        label = { Text(stringResource(R.string.saas_username_label)) },
        singleLine = true,
        shape = LtShape.lg,
        colors = fieldColors,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
        modifier = Modifier.fillMaxWidth(),
    )
    // Masked unless passwordVisible is set. The trailing icon shows what a tap will do:
    // VisibilityOff while the text is readable, Visibility while it is masked.
    OutlinedTextField(
        value = state.password,
        onValueChange = viewModel::updatePassword,
        label = { Text(stringResource(R.string.saas_password_label)) },
        singleLine = true,
        shape = LtShape.lg,
        colors = fieldColors,
        visualTransformation = if (state.passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { if (!state.loading) submit() }),
        trailingIcon = {
            IconButton(onClick = viewModel::togglePasswordVisibility) {
                Icon(
                    if (state.passwordVisible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                    contentDescription = null,
                    tint = Lt.textMid,
                )
            }
        },
        modifier = Modifier.fillMaxWidth(),
    )
    // Only a non-null loginError adds a line; null takes up no space.
    state.loginError?.let {
        Text(it, color = Lt.danger, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(LtSpace.md), verticalAlignment = Alignment.CenterVertically) {
        // The spinner beside the button shows for exactly the span in which the button is
        // disabled.
        PrimaryButton(text = stringResource(R.string.saas_login_button), enabled = !state.loading, onClick = submit)
        if (state.loading) CircularProgressIndicator(Modifier.size(24.dp), color = Lt.purpleHi, strokeWidth = 2.dp)
    }
    // focusBoost supplies the click, so the help link is reachable from a remote as well as by
    // touch.
    Text(
        stringResource(R.string.saas_need_help),
        color = Lt.purpleHi,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.focusBoost { openUrl(context, supportUrl) }.padding(LtSpace.sm),
    )
}

/**
 * The when is exhaustive over the sealed class, so a new BlockingState subtype will not compile
 * until it gets an icon and a title here.
 */
@Composable
private fun BlockingPanel(blocking: BlockingState, open: (String) -> Unit) {
    val (icon, title) = when (blocking) {
        is BlockingState.Maintenance -> Icons.Filled.Build to R.string.saas_maintenance_title
        is BlockingState.ForceUpdate -> Icons.Filled.SystemUpdate to R.string.saas_force_update_title
        is BlockingState.AppDisabled -> Icons.Filled.Block to R.string.saas_app_disabled_title
    }
    Icon(icon, contentDescription = null, tint = Lt.purpleHi, modifier = Modifier.size(56.dp))
    Text(stringResource(title), color = Lt.textHigh, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
    Text(blocking.message, color = Lt.textMid, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge)
    // Only a ForceUpdate with a non-blank downloadUrl gets a button; any other panel can be left
    // only with Back.
    if (blocking is BlockingState.ForceUpdate && blocking.downloadUrl.isNotBlank()) {
        PrimaryButton(
            text = stringResource(R.string.saas_force_update_button),
            icon = Icons.Filled.Download,
            onClick = { open(blocking.downloadUrl) },
        )
    }
}

/** Opens a link in whatever app handles it; a device with none (some TVs) leaves the screen as it is. */
private fun openUrl(context: Context, url: String) {
    // FLAG_ACTIVITY_NEW_TASK lets the start work from any Context, not only an activity;
    // runCatching drops every exception that startActivity throws.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}
