/*
 * Adds one lazy-list item that shows the first postersPerRow favorite movies in a MoviesRow titled
 * Favorites, with no category click handler.
 */
package com.lanvovia.iptv.ui.home

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.lanvovia.iptv.data.model.VodStream

fun LazyListScope.favoritesMoviesRowItem(
    favoriteItems: List<VodStream>,
    postersPerRow: Int,
    onPlay: (String, Int, String) -> Unit,
    viewModel: HomeViewModel,
    favoriteIds: State<Set<Int>>,
) {
    item {
        // take throws on a negative count; with 10 favorites and postersPerRow 4, four are shown.
        val list = favoriteItems.take(postersPerRow)
        MoviesRow(
            "Favorites",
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
