package com.lanvovia.iptv.ui.playlist

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.lanvovia.iptv.ui.components.isTv
import com.lanvovia.iptv.ui.theme.Lt
import com.lanvovia.iptv.ui.theme.LtRadius

// Text field that, on TV, opens a separate input dialog on Enter / D-pad center or a click
// instead of editing in place.
@Composable
private fun Field(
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
    var showTvEditor by remember { mutableStateOf(false) }

    // Returns whether the dialog opened, so the key handler below consumes the event only in that
    // case and lets it pass through off TV or when disabled.
    fun openTvEditor(): Boolean {
        if (!tv || !enabled) return false
        showTvEditor = true
        return true
    }

    if (showTvEditor) {
        // Dismissing returns focus to this field. requestFocus can throw when the requester isn't
        // attached to a node, so that failure is swallowed.
        val closeEditor = remember(focusRequester) {
            {
                showTvEditor = false
                runCatching { focusRequester?.requestFocus() }
                // Makes the lambda return Unit instead of the Result from runCatching.
                Unit
            }
        }
        // Done moves focus to the `down` neighbour when one is given, so a form can be filled in
        // order; otherwise it returns to this field.
        val finishEditor =
            remember(focusRequester, down) {
                {
                    showTvEditor = false
                    runCatching { (down ?: focusRequester)?.requestFocus() }
                    Unit
                }
            }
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
    val imeAction = if (tv) ImeAction.None else ImeAction.Next
    val options = KeyboardOptions(keyboardType = kbType, imeAction = imeAction)
    // Enter or D-pad center opens the dialog on key release only. Clicks open it through the
    // clickable below.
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
                        // Only directions that were passed are overridden; the rest keep default
                        // focus search.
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
                    // Touch devices edit in place, so the click handler exists only on TV.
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
    // On TV the field is read-only and its text changes only through the dialog. Minimum height is
    // 74dp on TV, 52dp when compact, else 62dp.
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
