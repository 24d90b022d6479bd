package com.lanvovia.iptv.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** Build completeness marker; rows alone cannot distinguish partial from complete. */
@Entity(tableName = "search_index_meta")
data class SearchIndexMetaEntity(
    @PrimaryKey val playlist_key: String,
    val built_at: Long,
    val live_count: Int,
    val movie_count: Int,
    val series_count: Int,
    @ColumnInfo(defaultValue = "complete") val live_status: String = SearchIndexStatus.COMPLETE,
    @ColumnInfo(defaultValue = "complete") val movie_status: String = SearchIndexStatus.COMPLETE,
    @ColumnInfo(defaultValue = "complete") val series_status: String = SearchIndexStatus.COMPLETE,
)
