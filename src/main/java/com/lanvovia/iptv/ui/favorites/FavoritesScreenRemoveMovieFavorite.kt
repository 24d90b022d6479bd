/*
 * Removes a movie favorite through the view model's removeFavorite call.
 */
package com.lanvovia.iptv.ui.favorites

import com.lanvovia.iptv.data.db.FavoriteEntity

internal fun FavoritesScreenRemoveMovieFavorite(viewModel: FavoritesViewModel, favorite: FavoriteEntity) {
  viewModel.removeFavorite(favorite)
}
