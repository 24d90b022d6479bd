/*
 * Room database at version 8 over nine tables; Room implements each abstract DAO getter, and
 * exportSchema false means no schema file is written.
 */
package com.lanvovia.iptv.data.db

import androidx.room.Database
import androidx.room.RoomDatabase

/** Built by AppModule.provideDb (file cleaniptv.db) with its migrations from versions 1 to 7. */
@Database(
    entities = [
        AccountEntity::class,
        FavoriteEntity::class,
        HistoryEntity::class,
        CategoryCacheEntity::class,
        DownloadEntity::class,
        SearchIndexEntity::class,
        SearchIndexTokenEntity::class,
        SearchIndexMetaEntity::class,
        EpgCacheEntity::class,
    ],
    version = 8,
    exportSchema = false,
)
/**
 * Raising the version requires a migration or a destructive fallback in the builder, or Room
 * throws when it opens an older file.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun accountDao(): AccountDao
    abstract fun favoriteDao(): FavoriteDao
    abstract fun historyDao(): HistoryDao
    abstract fun categoryDao(): CategoryCacheDao
    abstract fun downloadDao(): DownloadDao
    abstract fun searchIndexDao(): SearchIndexDao
    abstract fun epgCacheDao(): EpgCacheDao
}
