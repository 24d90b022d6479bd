package com.lanvovia.iptv.ui.home

import androidx.compose.runtime.Composer

@Suppress("UNCHECKED_CAST")
class HomeScreenLambda175(
    val `$label`: String,
    val `$options`: List<Int?>,
    val `$labelOf`: Function3<Int?, List<Int?>, Int, Unit>,
    val `$onSelect`: Function0<Unit>,
    val `$depth4`: Float,
    val `$enabledOption`: Set<Int?>,
    val `$selectable`: Function1<Int?, Unit>,
    val `$enabled`: Boolean,
    val `$commonFlags`: Int,
    val `$commonFlags2`: Int,
) : Function2<Composer?, Int?, Unit> {
    override operator fun invoke(p1: Composer?, p2: Int?) {
        // The Composer and Int passed to invoke come after the two captured Int flags.
        intOptionRow(`$label`, `$options`, `$labelOf`, `$onSelect`, `$depth4`, `$enabledOption`, `$selectable`, `$enabled`, `$commonFlags`, `$commonFlags2`, p1, p2)
    }
}
