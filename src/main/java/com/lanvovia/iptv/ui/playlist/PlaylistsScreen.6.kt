package com.lanvovia.iptv.ui.playlist

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanvovia.iptv.ui.components.focusBoost
import com.lanvovia.iptv.ui.components.isTv
import com.lanvovia.iptv.ui.theme.Lt

private enum class PlaylistEditorMode { Create, Edit }

private data class PlaylistEditorSnapshot(
    val value: String = "",
    val name: String = "",
    val savedActive: Boolean = true,
)

@Composable
private fun FullWidthActionButton(
    text: String,
    enabled: Boolean,
    primary: Boolean,
    compact: Boolean = false,
    focusRequester: FocusRequester? = null,
    up: FocusRequester? = null,
    down: FocusRequester? = null,
    left: FocusRequester? = null,
    right: FocusRequester? = null,
    onClick: () -> Unit,
) {
    val isTv = isTv()
    val shape = RoundedCornerShape(18.dp)
    /**
     * TV height wins over compact.
     */
    val buttonHeight = when {
        isTv -> 68.dp
        compact -> 50.dp
        else -> 58.dp
    }
    /**
     * Clipping comes before background and border, so the fill is drawn inside the rounded shape.
     */
    val baseModifier = Modifier.fillMaxWidth().height(buttonHeight)
        .let { if (focusRequester != null) it.focusRequester(focusRequester) else it }
        .focusBoost(
            enabled = enabled,
            scale = if (isTv) 1.035f else 1.025f,
            upFocus = up,
            downFocus = down,
            leftFocus = left,
            rightFocus = right,
            onClick = onClick,
        )
        .clip(shape)
    
    val finalModifier = if (primary) {
        baseModifier.background(
            brush = if (enabled) Lt.gradientBrand else Brush.linearGradient(listOf(Lt.bgCard, Lt.bgCard)),
        )
    } else {
        baseModifier
            .background(Color.Transparent)
            .border(1.5.dp, if (enabled) Lt.purpleHi else Lt.strokeHi, shape)
    }

    Box(
        modifier = finalModifier,
        contentAlignment = Alignment.Center,
    ) {
        val textColor = when {
            primary && enabled -> Color.White
            primary -> Lt.textLow
            enabled -> Lt.purpleHi
            else -> Lt.textLow
        }
        Text(
            text = text,
            color = textColor,
            style = if (isTv) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Black,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
    }
}

/**
 * The action button appears only when both actionText and onAction are given.
 */
@Composable private fun AddoraEmptyState(title: String, message: String, actionText: String? = null, primary: Boolean = true, onAction: (() -> Unit)? = null) { Column(Modifier.fillMaxWidth().background(Lt.bgElevated,RoundedCornerShape(24.dp)).border(1.5.dp,Lt.stroke,RoundedCornerShape(24.dp)).padding(24.dp),verticalArrangement=Arrangement.spacedBy(12.dp)){Text(title,color=Lt.textHi,style=MaterialTheme.typography.titleMedium,fontWeight=FontWeight.Black);Text(message,color=Lt.textMid,style=MaterialTheme.typography.bodyMedium);if(actionText!=null&&onAction!=null)FullWidthActionButton(actionText,true,primary,onClick=onAction)}}

/**
 * Uses 1024-based steps. Locale.US keeps a dot as the decimal separator whatever the device
 * locale, e.g. 1536 gives "1.5 KB". Values under 1024 print as whole bytes.
 */
private fun Long.byteText(): String { val v=toDouble();return when{v>=1073741824->"%.1f GB".format(java.util.Locale.US,v/1073741824);v>=1048576->"%.1f MB".format(java.util.Locale.US,v/1048576);v>=1024->"%.1f KB".format(java.util.Locale.US,v/1024);else->"$this B"} }

/**
 * Groups digits in threes with dots from the right, e.g. 1234567 becomes "1.234.567".
 */
private fun Int.clean(): String = toString().reversed().chunked(3).joinToString(".").reversed()

/**
 * Strips any trailing " (Copiu " or " (Copy " suffix, so copying a copy never stacks suffixes,
 * then picks the lowest free number, compared case-insensitively. A blank base becomes "Listă".
 * Example: "News (Copiu 1)" with "News (Copiu 1)" already present gives "News (Copiu 2)".
 */
private fun String.normalizedCopyName(existing: List<Playlist>): String {
    val base = substringBeforeLast(" (Copiu ").substringBeforeLast(" (Copy ").trim().ifBlank { "Listă" }
    var index = 1
    while (true) {
        val candidate = if (index == 1) "$base (Copiu 1)" else "$base (Copiu $index)"
        if (existing.none { it.name.equals(candidate, ignoreCase = true) }) return candidate
        index++
    }
}
