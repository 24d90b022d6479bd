package com.lanvovia.iptv.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester

import com.lanvovia.iptv.data.model.EpgListing

@Suppress("UNCHECKED_CAST")
class HomeScreenLambda24(
    val `$index`: Int,
    val `$currentIndex`: Int,
    val `$listing`: EpgListing,
    val `$timelineStart`: Long,
    val `$pxPerMin`: Long,
    val `$totalMinutes`: Float,
    val `$isExpanded`: Boolean,
    val `$focusRequester`: FocusRequester,
    val `$content`: Function3<RowScope, Any?, Composer?, Unit>,
    val `$onExpand`: Function0<Unit>,
    val `$onExpandedChange`: Function0<Unit>?,
    val `$commonFlags`: Int,
    val `$commonFlags2`: Int,
    val `$commonFlags3`: Int,
) : Function2<Composer?, Int?, Unit> {
    override operator fun invoke(p1: Composer?, p2: Int?) {
        // index and currentIndex are both Int, and three Int flags follow onExpandedChange, so
        // mixing up any of these would still compile.
        epgListingCell(`$index`, `$currentIndex`, `$listing`, `$timelineStart`, `$pxPerMin`, `$totalMinutes`, `$isExpanded`, `$focusRequester`, `$content`, `$onExpand`, `$onExpandedChange`, `$commonFlags`, `$commonFlags2`, `$commonFlags3`, p1, p2)
    }
}
