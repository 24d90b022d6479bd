package com.lanvovia.iptv.ui.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer

@Suppress("UNCHECKED_CAST")
class HomeScreenLambda189(
    val `$tabId`: String,
    val `$listState`: LazyListState,
    val `$topInset`: Int,
    val `$topFocus`: Int,
    val `$providerSwitchFocus`: Int,
    val `$posterAbove`: Int,
    val `$retry`: Function1<String, Unit>,
    val `$commonFlags`: Int,
    val `$commonFlags1`: Int,
) : Function2<Composer?, Int?, Unit> {
    override operator fun invoke(p1: Composer?, p2: Int?) {
        // Six Int arguments are matched by position, so reordering topInset, topFocus,
        // providerSwitchFocus or posterAbove would still compile.
        tabList(`$tabId`, `$listState`, `$topInset`, `$topFocus`, `$providerSwitchFocus`, `$posterAbove`, `$retry`, `$commonFlags`, `$commonFlags1`, p1, p2)
    }
}
