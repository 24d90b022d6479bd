package com.lanvovia.iptv.ui.home

import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester

@Suppress("UNCHECKED_CAST")
class HomeScreenLambda91(
    val `$label`: String,
    val `$subtitle`: String,
    val `$category`: String?,
    val `$year`: Double,
    val `$selected`: Boolean,
    val `$focusRequester`: FocusRequester,
    val `$firstTopCordSlot`: FocusRequester?,
    val `$onCardClick`: Function0<Unit>,
    val `$request`: Function0<Unit>,
    val `$onCardFocused`: Function0<Unit>?,
    val `$commonFlags`: Int,
    val `$commonFlags2`: Int,
) : Function2<Composer?, Int?, Unit> {
    override operator fun invoke(p1: Composer?, p2: Int?) {
        // label and subtitle are both String, and onCardClick and request are both Function0, so
        // their order must match detailHeader.
        detailHeader(`$label`, `$subtitle`, `$category`, `$year`, `$selected`, `$focusRequester`, `$firstTopCordSlot`, `$onCardClick`, `$request`, `$onCardFocused`, `$commonFlags`, `$commonFlags2`, p1, p2)
    }
}
