/*
 * A per-item callback for the recommended row that forwards the series to the view model's
 * favorite toggle.
 */
package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.model.SeriesItem

internal class ToggleRecommendedFavorite(
    private val viewModel: HomeViewModel,
) : (SeriesItem) -> Unit {
    override fun invoke(s: SeriesItem) =
        viewModel.toggleSeriesFavorite(s)
}
