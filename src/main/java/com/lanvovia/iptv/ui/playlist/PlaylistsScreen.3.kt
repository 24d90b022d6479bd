package com.lanvovia.iptv.ui.playlist

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlaylistPlay
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.lanvovia.iptv.data.db.AccountEntity
import com.lanvovia.iptv.ui.components.ConfirmDialog
import com.lanvovia.iptv.ui.components.GhostButton
import com.lanvovia.iptv.ui.components.PrimaryButton
import com.lanvovia.iptv.ui.components.focusBoost
import com.lanvovia.iptv.ui.components.isTv
import com.lanvovia.iptv.ui.theme.Lt
import com.lanvovia.iptv.ui.theme.LtShape
import com.lanvovia.iptv.ui.theme.LtSpace

@Composable
private fun PlaylistCard(account: AccountEntity, isActive: Boolean, onActivate: () -> Unit, onDelete: () -> Unit) {
    // Read once per composition. It picks the larger TV sizes, spacing and focus scale throughout
    // the card.
    val tv = isTv()
    var showDeleteConfirm by remember { mutableStateOf(false) }
    // Delete never calls onDelete directly. It only raises this flag, and onDelete runs only from
    // the dialog's confirm.
    if (showDeleteConfirm) {
        ConfirmDialog(
            title = "Delete playlist",
            message = "Delete \"${account.label}\"? This removes the saved playlist from this device.",
            confirmLabel = "Delete",
            onConfirm = onDelete,
            onDismiss = { showDeleteConfirm = false },
        )
    }
    // clip comes before background so the fill follows the card shape. Padding comes last, so it
    // insets the content inside that fill.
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
                // background takes either a Color or a Brush, and both branches must give the same
                // type. So the inactive branch is a two-stop gradient of one colour, which draws
                // as a flat Lt.bgElevated.
                Box(
                    Modifier.size(if (tv) 64.dp else 40.dp)
                        .clip(CircleShape)
                        .background(if (isActive) Lt.gradientBrand else Brush.linearGradient(listOf(Lt.bgElevated, Lt.bgElevated))),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        if (isActive) Icons.Filled.PlayArrow else Icons.Filled.PlaylistPlay, null,
                        modifier = Modifier.size(if (tv) 32.dp else 20.dp),
                        tint = Color.White,
                    )
                }
                Spacer(Modifier.width(if (tv) LtSpace.xl else LtSpace.md))
                // weight(1f) gives this column the width left after the icon. The server and usage
                // lines are ellipsized to that width rather than widening the row.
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
                    Text("${account.username} · last used ${formatDate(account.last_used)}",
                        color = Lt.textLow,
                        style = if (tv) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.labelMedium,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    // expires_at is optional, so a playlist without it shows no expiry line. The
                    // date turns Lt.danger once it is earlier than the current time in
                    // milliseconds. That time is read only when this recomposes, so the colour
                    // does not change on its own while the screen stays idle.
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
                // Open always calls onActivate, even on the active card. The card itself only
                // takes clicks when inactive, so this button is the only way to re-open the active
                // playlist.
                PrimaryButton("Open", Icons.Filled.PlayArrow, onClick = { onActivate() })
                GhostButton("Delete", Icons.Filled.Delete, onClick = { showDeleteConfirm = true })
            }
        }
    }
}
