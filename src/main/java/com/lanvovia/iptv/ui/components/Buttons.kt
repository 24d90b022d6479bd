/*
 * Two pill-shaped button styles that share one private layout. Each public function only shapes
 * the modifier and picks the content colour: a gradient fill or a 1dp outline, both clipped to the
 * pill. PillButton then adds focus and click handling, the disabled fade and inner spacing. Sizes,
 * text style and focus scale all switch on isTv.
 */
package com.lanvovia.iptv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvovia.iptv.ui.theme.Lt
import com.lanvovia.iptv.ui.theme.LtShape
import com.lanvovia.iptv.ui.theme.LtSpace

/** Filled brand-gradient pill: the main action of a screen or card. */
@Composable
fun PrimaryButton(
    text: String,
    icon: ImageVector? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) = PillButton(text, icon, modifier.clip(LtShape.pill).background(Lt.gradientBrand), enabled, Color.White, onClick)

/** Outlined pill with no fill: a secondary action beside a [PrimaryButton]. */
@Composable
fun GhostButton(
    text: String,
    icon: ImageVector? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) = PillButton(text, icon, modifier.clip(LtShape.pill).border(1.dp, Lt.strokeHi, LtShape.pill), enabled, Lt.textHigh, onClick)

/**
 * The caller's modifier arrives already clipped and filled or outlined, so every step added here
 * sits inside that shape.
 */
@Composable
private fun PillButton(
    text: String,
    icon: ImageVector?,
    modifier: Modifier,
    enabled: Boolean,
    contentColor: Color,
    onClick: () -> Unit,
) {
    // Read once per composition and used for scale, padding, icon size and text style alike.
    val tv = isTv()
    Row(
        modifier = modifier
            .focusBoost(enabled = enabled, scale = if (tv) 1.06f else 1.03f, onClick = onClick)
            .alpha(if (enabled) 1f else 0.5f)
            .padding(horizontal = if (tv) 22.dp else LtSpace.lg, vertical = if (tv) LtSpace.md else LtSpace.sm),
        horizontalArrangement = Arrangement.spacedBy(LtSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the text beside it already names the action.
        icon?.let { Icon(it, contentDescription = null, tint = contentColor, modifier = Modifier.size(if (tv) 24.dp else 18.dp)) }
        Text(
            text,
            color = contentColor,
            fontWeight = FontWeight.SemiBold,
            style = if (tv) MaterialTheme.typography.titleMedium else MaterialTheme.typography.labelLarge,
        )
    }
}
