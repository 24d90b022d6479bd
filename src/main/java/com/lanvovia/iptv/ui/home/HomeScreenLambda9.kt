package com.lanvovia.iptv.ui.home

import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.vector.ImageVector

@Suppress("UNCHECKED_CAST")
class HomeScreenLambda9(
    val `$icon`: ImageVector,
    val `$label`: String,
    val `$selected`: Boolean,
    val `$description`: String,
    val `$focusRequester`: FocusRequester,
    val `$firstTopCordSlot`: FocusRequester?,
    val `$targetFocusRequester`: FocusRequester?,
    val `$onClick`: Function0<Unit>,
    val `$commonFlags`: Int,
    val `$commonFlags2`: Int,
) : Function2<Composer?, Int?, Unit> {
    override operator fun invoke(p1: Composer?, p2: Int?) {
        // label and description are both String, and the two nullable FocusRequesters sit side by
        // side, so swaps would still compile.
        navRailItem(`$icon`, `$label`, `$selected`, `$description`, `$focusRequester`, `$firstTopCordSlot`, `$targetFocusRequester`, `$onClick`, `$commonFlags`, `$commonFlags2`, p1, p2)
    }
}
