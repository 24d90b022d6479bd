package com.lanvovia.iptv.ui.home

import androidx.compose.runtime.Composer

@Suppress("UNCHECKED_CAST")
class HomeScreenLambda177(
    val `$label`: String,
    val `$options`: List<Float>,
    val `$labelOf`: Function3<Float, List<Float>, Int, Unit>,
    val `$onSelect`: Function0<Unit>,
    val `$depth4`: Float,
    val `$enabledOption`: Set<Float>,
    val `$selectable`: Function1<Float, Unit>,
    val `$enabled`: Boolean,
    val `$commonFlags`: Int,
    val `$commonFlags2`: Int,
) : Function2<Composer?, Int?, Unit> {
    override operator fun invoke(p1: Composer?, p2: Int?) {
        // The captured flags come first, followed by the Composer and Int.
        floatOptionRow(`$label`, `$options`, `$labelOf`, `$onSelect`, `$depth4`, `$enabledOption`, `$selectable`, `$enabled`, `$commonFlags`, `$commonFlags2`, p1, p2)
    }
}
