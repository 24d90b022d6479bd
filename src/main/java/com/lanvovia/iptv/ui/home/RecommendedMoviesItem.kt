/*
 * Adds one lazy-list item that renders a Recommended MoviesRow of at most postersPerRow movies,
 * wired to the view model for favorites and category selection.
 */
package com.lanvovia.iptv.ui.home

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.lanvovia.iptv.data.model.Category
import com.lanvovia.iptv.data.model.VodStream

fun LazyListScope.recommendedMoviesRowItem(
    recommended: List<VodStream>,
    postersPerRow: Int,
    onPlay: (String, Int, String) -> Unit,
    thirdCat: Category?,
    viewModel: HomeViewModel,
    favoriteIds: State<Set<Int>>,
) {
    item {
        val list = recommended.take(postersPerRow)
        // A null thirdCat leaves the row without a click handler; otherwise a click selects that
        // category's id.
        val onCategoryClick = thirdCat?.let { cat ->
            { viewModel.selectCategory(cat.category_id) }
        }
        MoviesRow(
            "Recommended",
            list,
            onPlay,
            onCategoryClick,
            128.dp,
            favoriteIds.value,
            viewModel::toggleMovieFavorite,
            true,
        )
    }
}
