package com.lanvovia.iptv.ui.playlist

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvovia.iptv.ui.theme.Lt

@Composable
private fun LibertyBrandHeader(
    compact: Boolean,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Badge size, corner radius and icon size scale together: compact 34/10/20 dp, full
        // 42/13/25 dp. That keeps the corner near 0.3 and the icon near 0.6 of the side.
        Box(
            modifier = Modifier
                .size(if (compact) 34.dp else 42.dp)
                .clip(RoundedCornerShape(if (compact) 10.dp else 13.dp))
                .background(Lt.gradientBrand),
            contentAlignment = Alignment.Center
        ) {
            // The icon has no content description because the "LibertyTV" text beside it already
            // names the brand, so screen readers announce it only once.
            Icon(
                imageVector = Icons.Filled.PlayArrow,
                contentDescription = null,
                modifier = Modifier.size(if (compact) 20.dp else 25.dp),
                tint = Color.White
            )
        }
        Spacer(modifier = Modifier.width(10.dp))
        // maxLines = 1 keeps the header to a single row.
        Text(
            text = "LibertyTV",
            color = Lt.textHigh,
            style = if (compact) MaterialTheme.typography.titleLarge else MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Black,
            maxLines = 1
        )
    }
}

private enum class PlaylistMethod {
    XTREAM,
    URL,
    LOCAL
}
