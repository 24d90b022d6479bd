package com.lanvovia.iptv.ui.home

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

import com.lanvovia.iptv.data.model.SeriesItem

@Suppress("UNCHECKED_CAST")
class HomeScreenLambda164(
    val `$item`: SeriesItem,
    val `$categoryName`: String?,
    val `$selected`: Boolean,
    val `$focusRequester`: FocusRequester,
    val `$firstTopCordSlot`: FocusRequester?,
    val `$onClick`: Function0<Unit>,
    val `$content`: Function3<Modifier, Interaction, Composer?, Unit>,
    val `$onLongPress`: Function0<Unit>?,
    val `$commonFlags`: Int,
    val `$commonFlags2`: Int,
) : Function2<Composer?, Int?, Unit> {
    override operator fun invoke(p1: Composer?, p2: Int?) {
        // A swap of focusRequester and firstTopCordSlot would not compile because only one is
        // nullable, but swapping the two Int flags would.
        seriesCard(`$item`, `$categoryName`, `$selected`, `$focusRequester`, `$firstTopCordSlot`, `$onClick`, `$content`, `$onLongPress`, `$commonFlags`, `$commonFlags2`, p1, p2)
    }
}
