package com.lanvovia.iptv.data.db

import androidx.room.Dao

/** Provided by AppModule for the category_cache table; no caller reads or writes it yet. */
@Dao
interface CategoryCacheDao
