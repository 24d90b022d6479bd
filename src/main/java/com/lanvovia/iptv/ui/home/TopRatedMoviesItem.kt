/*
 * Adds one lazy-list item that shows a Top rated MoviesRow limited to postersPerRow movies,
 * passing null where other rows pass a category click handler.
 */
package com.lanvovia.iptv.ui.home

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.lanvovia.iptv.data.model.VodStream

fun LazyListScope.topRatedMoviesRowItem(
    topRated: List<VodStream>,
    postersPerRow: Int,
    onPlay: (String, Int, String) -> Unit,
    viewModel: HomeViewModel,
    favoriteIds: State<Set<Int>>,
) {
    // Reading favoriteIds.value inside this item block ties its recomposition to changes in the
    // favorite set.
    item {
        val list = topRated.take(postersPerRow)
        MoviesRow(
            "Top rated",
            list,
            onPlay,
            null,
            128.dp,
            favoriteIds.value,
            viewModel::toggleMovieFavorite,
            true,
        )
    }
}
