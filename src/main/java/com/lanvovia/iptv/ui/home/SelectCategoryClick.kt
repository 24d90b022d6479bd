/*
 * A no-argument callback that selects the held category's id on the view model.
 */
package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.model.Category

internal class SelectCategoryClick(
    private val viewModel: HomeViewModel,
    private val cat: Category,
) : () -> Unit {
    override fun invoke() = viewModel.selectCategory(cat.category_id)
}
