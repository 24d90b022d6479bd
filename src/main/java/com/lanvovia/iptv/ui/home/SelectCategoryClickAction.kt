/*
 * Builds a click callback that selects the category's id on the view model.
 */
package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.model.Category

fun selectCategoryClickAction(viewModel: HomeViewModel, cat: Category): () -> Unit = { viewModel.selectCategory(cat.category_id) }
