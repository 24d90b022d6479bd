/*
 * Holds a view model and a category; invoking it selects that category's id there.
 */
package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.model.Category

internal class SelectCategoryTap(
    private val viewModel: HomeViewModel,
    private val cat: Category,
) : () -> Unit {
    override fun invoke() = viewModel.selectCategory(cat.category_id)
}
