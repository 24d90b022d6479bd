/*
 * Renders the top rated row as a lazy-list item. It caps the list to postersPerRow entries before
 * handing it to SeriesRow, with no see-all action.
 */
package com.lanvovia.iptv.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp

import com.lanvovia.iptv.data.model.SeriesItem

internal class TopRatedSeriesRow(
    private val topRated: List<SeriesItem>,
    private val postersPerRow: Int,
    private val onPlay: (categoryId: String?, seriesId: Int, seriesName: String) -> Unit,
    private val viewModel: HomeViewModel,
    private val favoriteIds: State<Set<Int>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SeriesRow(
            title = "Top rated",
            series = topRated.take(postersPerRow),
            onPlay = onPlay,
            onSeeAllCategory = null,
            itemWidth = 128.dp,
            wide = true,
            favoriteIds = favoriteIds.value,
            onToggleFavorite = ToggleTopRatedFavorite(viewModel),
        )
    }
}
