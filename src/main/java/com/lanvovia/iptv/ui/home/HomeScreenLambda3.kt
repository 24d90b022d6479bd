package com.lanvovia.iptv.ui.home

import androidx.compose.runtime.Composer

@Suppress("UNCHECKED_CAST")
class HomeScreenLambda3(
    val `$label`: String,
    val `$options`: List<Long?>,
    val `$labelOf`: Function3<Long?, List<Long?>, Int, Unit>,
    val `$onSelect`: Function0<Unit>,
    val `$depth4`: Float,
    val `$enabledOption`: Set<Long?>,
    val `$selectable`: Function1<Long?, Unit>,
    val `$enabled`: Boolean,
    val `$commonFlags`: Int,
    val `$commonFlags2`: Int,
) : Function2<Composer?, Int?, Unit> {
    override operator fun invoke(p1: Composer?, p2: Int?) {
        // The Composer and Int passed to invoke come after the captured flags.
        longOptionRow(`$label`, `$options`, `$labelOf`, `$onSelect`, `$depth4`, `$enabledOption`, `$selectable`, `$enabled`, `$commonFlags`, `$commonFlags2`, p1, p2)
    }
}
