/*
 * Exposes the view model's favorite toggle as a bound function reference.
 */
package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.model.VodStream

fun toggleMovieFavoriteReference(viewModel: HomeViewModel): (VodStream) -> Unit = viewModel::toggleMovieFavorite
