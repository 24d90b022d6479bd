package com.lanvovia.iptv.ui.home

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp

@Suppress("UNCHECKED_CAST")
class HomeScreenLambda141(
    val `$section`: Section,
    val `$title`: String,
    val `$items`: List<Any?>,
    val `$index`: Int,
    val `$posterW`: Map<Int, Dp>,
    val `$subtitle`: String?,
    val `$onClick`: Function1<Any?, Unit>,
    val `$modifier`: Modifier,
    val `$badge`: ImageVector?,
    val `$badgeDescription`: List<String?>,
    val `$badgeTint`: Function0<Unit>,
    val `$progress`: Function0<Unit>,
    val `$commonFlags`: Int,
    val `$commonFlags1`: Int,
    val `$commonFlags2`: Int,
) : Function2<Composer?, Int?, Unit> {
    override operator fun invoke(p1: Composer?, p2: Int?) {
        // badgeTint and progress are both Function0, and three Int flags follow them, so this
        // order must match sectionRow exactly.
        sectionRow(`$section`, `$title`, `$items`, `$index`, `$posterW`, `$subtitle`, `$onClick`, `$modifier`, `$badge`, `$badgeDescription`, `$badgeTint`, `$progress`, `$commonFlags`, `$commonFlags1`, `$commonFlags2`, p1, p2)
    }
}
