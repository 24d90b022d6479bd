/*
 * Pairs a nullable id and a label with a selection flag that defaults to false.
 */
package com.lanvovia.iptv.ui.components

data class OptionItem(
    val id: String?,
    val label: String,
    val isSelected: Boolean = false,
)
