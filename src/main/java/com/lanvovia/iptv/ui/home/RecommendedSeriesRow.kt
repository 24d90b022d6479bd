/*
 * Renders the recommended row as a lazy-list item. It passes at most postersPerRow series to
 * SeriesRow, with the current favorite ids and a toggle that calls back into the view model.
 */
package com.lanvovia.iptv.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp

import com.lanvovia.iptv.data.model.Category
import com.lanvovia.iptv.data.model.SeriesItem

internal class RecommendedSeriesRow(
    private val recommended: List<SeriesItem>,
    private val postersPerRow: Int,
    private val onPlay: (categoryId: String?, seriesId: Int, seriesName: String) -> Unit,
    private val thirdCat: Category?,
    private val viewModel: HomeViewModel,
    private val favoriteIds: State<Set<Int>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SeriesRow(
            title = "Recommended",
            series = recommended.take(postersPerRow),
            onPlay = onPlay,
            onSeeAllCategory = thirdCat?.let { tc -> { viewModel.selectCategory(tc.category_id) } },
            itemWidth = 128.dp,
            wide = true,
            favoriteIds = favoriteIds.value,
            onToggleFavorite = ToggleRecommendedFavorite(viewModel),
        )
    }
}
