package com.lanvovia.iptv.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composer

/**
 * Holds the arguments of one homeGridContent call as fixed vals, so every invocation repeats that
 * call with the same inputs.
 */
@Suppress("UNCHECKED_CAST")
class HomeScreenLambda105(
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
        homeGridContent(`$state`, `$vm`, `$cats`, `$selectedCategoryIndex`, `$gridState`, `$depth4`, `$itemContent`, `$commonFlags`, p1, p2)
    }
}
