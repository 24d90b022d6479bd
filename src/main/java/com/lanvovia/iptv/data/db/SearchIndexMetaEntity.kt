package com.lanvovia.iptv.data.db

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
    val live_status: String = SearchIndexStatus.COMPLETE,
    val movie_status: String = SearchIndexStatus.COMPLETE,
    val series_status: String = SearchIndexStatus.COMPLETE,
)
