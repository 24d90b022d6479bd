package com.lanvovia.iptv.ui.download

import android.text.format.Formatter
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.hilt.navigation.compose.hiltViewModel
import com.lanvovia.iptv.data.db.DownloadStatus
import com.lanvovia.iptv.data.repo.Account
import com.lanvovia.iptv.data.repo.UserFacingErrors
import com.lanvovia.iptv.ui.components.GhostButton
import com.lanvovia.iptv.ui.components.focusBoost
import com.lanvovia.iptv.ui.theme.Lt
import com.lanvovia.iptv.ui.theme.LtShape
import com.lanvovia.iptv.ui.theme.LtSpace

/**
 * Offline start: the active playlist's completed downloads. A row opens its offline detail; Retry
 * goes back to the startup decision.
 */
@Composable
fun StartupDownloadsScreen(
    account: Account?,
    onOpenDownloads: (id: String, name: String) -> Unit,
    onOpenEntry: () -> Unit,
    viewModel: DownloadsViewModel = hiltViewModel(),
) {
    val downloads by viewModel.downloads.collectAsState()
    val completed = downloads.filter { it.status == DownloadStatus.COMPLETED }
    val context = LocalContext.current
    Column(
        modifier = Modifier.fillMaxSize().background(Lt.gradientScreen).padding(LtSpace.screen),
        verticalArrangement = Arrangement.spacedBy(LtSpace.md),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Downloads", color = Lt.textHigh, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Text(UserFacingErrors.NO_INTERNET, color = Lt.textMid, style = MaterialTheme.typography.bodyMedium)
                account?.let { Text("${it.username} · ${it.server}", color = Lt.textLow, style = MaterialTheme.typography.bodySmall) }
            }
            GhostButton(text = "Retry", icon = Icons.Filled.Refresh, onClick = onOpenEntry)
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(LtSpace.sm)) {
            items(completed, key = { it.download_id }) { item ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusBoost(scale = 1.02f) { onOpenDownloads(item.download_id, item.title) }
                        .background(Lt.bgCard, LtShape.card)
                        .padding(LtSpace.lg),
                    horizontalArrangement = Arrangement.spacedBy(LtSpace.md),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.PlayArrow, contentDescription = null, tint = Lt.purpleHi)
                    Text(item.title, color = Lt.textHigh, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                    Text(Formatter.formatShortFileSize(context, item.file_size_bytes), color = Lt.textMid, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
