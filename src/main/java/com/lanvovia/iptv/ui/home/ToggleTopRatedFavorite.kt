/*
 * A per-item callback that passes the given series to the view model's favorite toggle.
 */
package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.model.SeriesItem

internal class ToggleTopRatedFavorite(
    private val viewModel: HomeViewModel,
) : (SeriesItem) -> Unit {
    override fun invoke(s: SeriesItem) =
        viewModel.toggleSeriesFavorite(s)
}
