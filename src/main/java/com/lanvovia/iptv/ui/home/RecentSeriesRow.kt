/*
 * Renders the recently added row as a lazy-list item. The list is capped to one row of posters and
 * passed to SeriesRow along with the current favorite ids and a favorite toggle.
 */
package com.lanvovia.iptv.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp

import com.lanvovia.iptv.data.model.Category
import com.lanvovia.iptv.data.model.SeriesItem

internal class RecentSeriesRow(
    private val recent: List<SeriesItem>,
    private val postersPerRow: Int,
    private val onPlay: (categoryId: String?, seriesId: Int, seriesName: String) -> Unit,
    private val secondCat: Category?,
    private val viewModel: HomeViewModel,
    private val favoriteIds: State<Set<Int>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SeriesRow(
            title = "Recently added",
            series = recent.take(postersPerRow),
            onPlay = onPlay,
            onSeeAllCategory = secondCat?.let { sc -> { viewModel.selectCategory(sc.category_id) } },
            itemWidth = 128.dp,
            wide = true,
            favoriteIds = favoriteIds.value,
            onToggleFavorite = ToggleRecentFavorite(viewModel),
        )
    }
}
