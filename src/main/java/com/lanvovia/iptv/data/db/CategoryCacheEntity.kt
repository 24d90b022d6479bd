/*
 * Cached category row; the composite key allows each category_id once per type.
 */
package com.lanvovia.iptv.data.db

import androidx.room.Entity

@Entity(tableName = "category_cache", primaryKeys = ["type", "category_id"])
data class CategoryCacheEntity(
    val type: String,
    val category_id: String,
    val category_name: String,
    val parent_id: Int = 0,
)
