/*
 * Material3 alert dialog in the app colours, with the confirm label drawn in the danger colour and
 * a fixed Cancel button.
 */
package com.lanvovia.iptv.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.lanvovia.iptv.ui.theme.Lt

/** Asks before an action: confirm calls [onConfirm]; Cancel, Back or a tap outside call [onDismiss]. */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The dialog never closes itself: the caller must stop composing it, usually from onConfirm
    // and onDismiss, or it stays on screen.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, fontWeight = FontWeight.Bold) },
        text = { Text(message) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmLabel, color = Lt.danger) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel", color = Lt.textMid) } },
        containerColor = Lt.bgSurface,
        titleContentColor = Lt.textHigh,
        textContentColor = Lt.textMid,
    )
}
