/*
 * Holds the app's fixed dark palette as Compose colors, grouped into background layers, text
 * emphasis levels, a purple accent scale, alert tones and border strokes. The gradient brushes are
 * getter properties, so each read builds a new Brush instead of sharing one instance. The hero
 * scrim runs top to bottom, from transparent to the opaque root background.
 */
package com.lanvovia.iptv.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Semantic colors and gradients.
 */
object Lt {
    /**
     * Background layers run from the root backdrop up to cards; the hero scrim ends on the same
     * value as bgRoot.
     */
    val bgRoot = Color(0xFF07060A)
    val bgSurface = Color(0xFF0E0C14)
    val bgElevated = Color(0xFF15121F)
    val bgCard = Color(0xFF1A1726)

    /**
     * Text tones in falling emphasis: high, mid, low.
     */
    val textHigh = Color(0xFFF5F2FF)
    val textMid = Color(0xFFB3AAC9)
    val textLow = Color(0xFF6E667F)

    /**
     * Accent shades around purple, which the card hover wash reuses at reduced alpha.
     */
    val purple = Color(0xFF7B61FF)
    val purpleHi = Color(0xFFA28BFF)
    val purpleLo = Color(0xFF4A36BF)
    val purple800 = Color(0xFF35279A)

    val danger = Color(0xFFFF5C7A)
    val live = Color(0xFFFF3B58)

    val stroke = Color(0xFF221E2E)
    val strokeHi = Color(0xFF332C48)

    /** Fill of text fields and secondary buttons. */
    val capsuleFill = Color(0xFF1E1A2B)

    /** Screen backdrop gradient. */
    val gradientScreen: Brush
        get() =
            Brush.linearGradient(
                colors =
                    listOf(
                        Color(0xFF0E0A1A),
                        Color(0xFF07060A),
                        Color(0xFF120B22),
                    ),
            )

    /** Brand gradient. */
    val gradientBrand: Brush
        get() =
            Brush.linearGradient(
                colors =
                    listOf(
                        Color(0xFF8E66FF),
                        Color(0xFF7B61FF),
                        Color(0xFF5E3FE0),
                    ),
            )

    /** Hero bottom scrim. */
    val gradientHeroScrim: Brush
        get() =
            Brush.verticalGradient(
                0.00f to Color.Transparent,
                0.55f to Color(0xCC07060A),
                1.00f to Color(0xFF07060A),
            )

    /** Card hover/selected wash. */
    val gradientCardHover: Brush
        get() =
            Brush.linearGradient(
                colors =
                    listOf(
                        Color(0x337B61FF),
                        Color(0x117B61FF),
                    ),
            )
}
