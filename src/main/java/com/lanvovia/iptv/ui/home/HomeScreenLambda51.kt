package com.lanvovia.iptv.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composer

@Suppress("UNCHECKED_CAST")
class HomeScreenLambda51(
    val `$state`: HomeUiState,
    val `$vm`: HomeViewModel,
    val `$cats`: List<String>,
    val `$selectedCategoryIndex`: Int,
    val `$gridState`: LazyGridState,
    val `$depth4`: Float,
    val `$itemContent`: Function3<LazyGridItemScope, Int, Composer?, Unit>,
    val `$commonFlags`: Int,
) : Function2<Composer?, Int?, Unit> {
    override operator fun invoke(p1: Composer?, p2: Int?) {
        // Only the Composer and Int change between calls; they are always passed last.
        homeGridPane(`$state`, `$vm`, `$cats`, `$selectedCategoryIndex`, `$gridState`, `$depth4`, `$itemContent`, `$commonFlags`, p1, p2)
    }
}
