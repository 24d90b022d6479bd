/*
 * Flat search result row; category and container extension are optional.
 */
package com.lanvovia.iptv.ui.home

data class SearchUiItem(
    val type: String,
    val id: Int,
    val name: String,
    val image: String?,
    val categoryId: String? = null,
    val containerExtension: String? = null
)
