package com.lanvovia.iptv.ui.home

import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.vector.ImageVector

@Suppress("UNCHECKED_CAST")
class HomeScreenLambda129(
    val `$label`: String,
    val `$index`: Int,
    val `$selected`: Boolean,
    val `$depth4`: List<Pair<ListStyle, String>>,
    val `$style`: ImageVector,
    val `$focusRequester`: FocusRequester,
    val `$availableKinds`: Set<ContentKind>,
    val `$activeContentKinds`: Set<ContentKind>,
    val `$controlKinds`: Set<ContentKind>,
    val `$onSelect`: Function1<ListStyle, Unit>,
    val `$onQuickContentChange`: Function1<ContentKind, Unit>,
    val `$commonFlags`: Int,
    val `$commonFlags1`: Int,
) : Function2<Composer?, Int?, Unit> {
    override operator fun invoke(p1: Composer?, p2: Int?) {
        // Three Set<ContentKind> arguments and two Int flags are matched by position, so swapping
        // any same-typed pair still compiles but changes the call.
        quickFilterEntry(`$label`, `$index`, `$selected`, `$depth4`, `$style`, `$focusRequester`, `$availableKinds`, `$activeContentKinds`, `$controlKinds`, `$onSelect`, `$onQuickContentChange`, `$commonFlags`, `$commonFlags1`, p1, p2)
    }
}
