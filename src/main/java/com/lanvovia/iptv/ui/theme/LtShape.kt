/*
 * Reusable shapes built from LtRadius; pill rounds by 50 percent, and sheet rounds only its top
 * corners.
 */
package com.lanvovia.iptv.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape

object LtShape {
    val card = RoundedCornerShape(LtRadius.md)
    val lg = RoundedCornerShape(LtRadius.lg)
    val pill = RoundedCornerShape(percent = 50)
    val sheet = RoundedCornerShape(topStart = LtRadius.xl, topEnd = LtRadius.xl)
}
