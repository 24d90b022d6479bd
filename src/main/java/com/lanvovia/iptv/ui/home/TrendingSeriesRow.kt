/*
 * Renders the trending row as a lazy-list item. It passes the first postersPerRow series to
 * SeriesRow, with the current favorite ids and a favorite toggle routed to the view model.
 */
package com.lanvovia.iptv.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp

import com.lanvovia.iptv.data.model.Category
import com.lanvovia.iptv.data.model.SeriesItem

internal class TrendingSeriesRow(
    private val trending: List<SeriesItem>,
    private val postersPerRow: Int,
    private val onPlay: (categoryId: String?, seriesId: Int, seriesName: String) -> Unit,
    private val firstCat: Category?,
    private val viewModel: HomeViewModel,
    private val favoriteIds: State<Set<Int>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SeriesRow(
            title = "Trending",
            series = trending.take(postersPerRow),
            onPlay = onPlay,
            onSeeAllCategory = firstCat?.let { fc -> { viewModel.selectCategory(fc.category_id) } },
            itemWidth = 136.dp,
            favoriteIds = favoriteIds.value,
            onToggleFavorite = ToggleTrendingFavorite(viewModel),
            wide = true,
        )
    }
}
