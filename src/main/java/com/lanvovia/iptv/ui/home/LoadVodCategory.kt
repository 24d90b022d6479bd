/*
 * Lets callers holding a whole Category start the view model's id-based VOD category load.
 */
package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.model.Category

/**
 * Suspends until loadVodCategory returns; only category_id is passed on.
 */
suspend fun loadVodCategory(viewModel: HomeViewModel, cat: Category) {
viewModel.loadVodCategory(cat.category_id)
}
