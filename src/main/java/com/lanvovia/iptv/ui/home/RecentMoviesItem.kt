/*
 * Adds one lazy-list item that renders a Recently added MoviesRow of at most postersPerRow movies,
 * wired to the view model for favorites and category selection.
 */
package com.lanvovia.iptv.ui.home

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.lanvovia.iptv.data.model.Category
import com.lanvovia.iptv.data.model.VodStream

fun LazyListScope.recentMoviesRowItem(
    recent: List<VodStream>,
    postersPerRow: Int,
    onPlay: (String, Int, String) -> Unit,
    secondCat: Category?,
    viewModel: HomeViewModel,
    favoriteIds: State<Set<Int>>,
) {
    item {
        val list = recent.take(postersPerRow)
        // A null secondCat leaves the row without a click handler; otherwise a click selects that
        // category's id.
        val onCategoryClick = secondCat?.let { cat ->
            { viewModel.selectCategory(cat.category_id) }
        }
        MoviesRow(
            "Recently added",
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
