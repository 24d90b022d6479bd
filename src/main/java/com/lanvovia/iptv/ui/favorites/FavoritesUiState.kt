/*
 * Groups favorites into live, movie and series lists, each empty by default.
 */
package com.lanvovia.iptv.ui.favorites

import com.lanvovia.iptv.data.db.FavoriteEntity

data class FavoritesUiState(
    val live: List<FavoriteEntity> = emptyList(),
    val movies: List<FavoriteEntity> = emptyList(),
    val series: List<FavoriteEntity> = emptyList(),
)
