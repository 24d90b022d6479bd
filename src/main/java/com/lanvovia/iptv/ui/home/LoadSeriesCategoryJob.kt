package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.model.Category

import kotlinx.coroutines.CoroutineScope

/**
 * A suspend function object that asks the view model to load series for the held category's id;
 * the scope is not used.
 */
internal class LoadSeriesCategoryJob(
    private val viewModel: HomeViewModel,
    private val cat: Category,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.loadSeriesCategory(cat.category_id)
    }
}
