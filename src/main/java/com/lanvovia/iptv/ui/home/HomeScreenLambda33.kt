package com.lanvovia.iptv.ui.home

import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester

@Suppress("UNCHECKED_CAST")
class HomeScreenLambda33(
    val `$cats`: List<String>,
    val `$focusRequestersByName`: Map<String, FocusRequester>,
    val `$categoryName`: String?,
    val `$mode`: LiveViewMode,
    val `$autoMoveFocus`: Boolean,
    val `$firstTopCordSlot`: Int,
    val `$firstTopCordSlot2`: FocusRequester?,
    val `$selectedCategoryFocusRequester`: FocusRequester?,
    val `$focusFallbackFocusRequester`: FocusRequester?,
    val `$onSelect`: Function1<LiveViewMode, Unit>,
    val `$onFocusConsumed`: Function0<Unit>?,
    val `$onDismissRequest`: Function1<String, Unit>?,
    val `$commonFlags`: Int,
    val `$commonFlags2`: Int,
    val `$commonFlags3`: Int,
) : Function2<Composer?, Int?, Unit> {
    override operator fun invoke(p1: Composer?, p2: Int?) {
        // Three nullable FocusRequester arguments and three Int flags are matched by position, so
        // this order must match liveCategoryList.
        liveCategoryList(`$cats`, `$focusRequestersByName`, `$categoryName`, `$mode`, `$autoMoveFocus`, `$firstTopCordSlot`, `$firstTopCordSlot2`, `$selectedCategoryFocusRequester`, `$focusFallbackFocusRequester`, `$onSelect`, `$onFocusConsumed`, `$onDismissRequest`, `$commonFlags`, `$commonFlags2`, `$commonFlags3`, p1, p2)
    }
}
