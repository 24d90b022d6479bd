/*
 * Renders the favorites row of series posters as a lazy-list item. It hands the first
 * postersPerRow favorites to SeriesRow with no see-all action and a toggle that calls back into
 * the view model.
 */
package com.lanvovia.iptv.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp

import com.lanvovia.iptv.data.model.SeriesItem

internal class FavoritesSeriesRow(
    private val favoriteItems: List<SeriesItem>,
    private val postersPerRow: Int,
    private val onPlay: (categoryId: String?, seriesId: Int, seriesName: String) -> Unit,
    private val viewModel: HomeViewModel,
    private val favoriteIds: State<Set<Int>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SeriesRow(
            title = "Favorites",
            series = favoriteItems.take(postersPerRow),
            onPlay = onPlay,
            onSeeAllCategory = null,
            itemWidth = 128.dp,
            wide = true,
            favoriteIds = favoriteIds.value,
            onToggleFavorite = ToggleFavoritesFavorite(viewModel),
        )
    }
}
