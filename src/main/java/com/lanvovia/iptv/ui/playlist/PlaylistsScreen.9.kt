package com.lanvovia.iptv.ui.playlist

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import com.lanvovia.iptv.ui.components.focusBoost
import com.lanvovia.iptv.ui.theme.Lt
import com.lanvovia.iptv.ui.theme.LtSpace

/**
 * Text entry dialog whose text is held by the caller. The field shows only what `value` says, and
 * both the keyboard's Done action and the Done button call `onDone`.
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
    // This may be null when no software keyboard controller is available, hence the safe calls
    // below.
    val keyboard = LocalSoftwareKeyboardController.current
    // Kept across recompositions so the field's modifier and the launch effect share one
    // requester.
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
                // Password mode masks only what is shown. `onValueChange` still receives the plain
                // text.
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
        // This runs after the first composition, once the requester is attached to the text field.
        // LaunchedEffect(Unit) fires once per appearance, not on each keystroke's recomposition.
        inputFocus.requestFocus()
        keyboard?.show()
    }
    // Hiding on dispose covers every way the dialog closes (Done, Back, outside tap), so the
    // keyboard is never left open over the screen underneath.
    DisposableEffect(Unit) {
        onDispose {
            keyboard?.hide()
        }
    }
}
