/*
 * Moshi-generated adapter parses one category; a missing parent_id key yields 0.
 */
package com.lanvovia.iptv.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Category(
    val category_id: String,
    val category_name: String,
    val parent_id: Int = 0
)
