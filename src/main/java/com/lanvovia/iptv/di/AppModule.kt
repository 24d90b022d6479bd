/*
 * Builds the app's single Room database, hands out its DAOs and WorkManager, and holds every
 * schema migration. Any database at versions 1 to 6 moves straight to 7 in one step. That step
 * rebuilds each user table as a "_v7" copy, copies over the rows it can, fills missing columns
 * with defaults, drops the old table and renames the copy. It also recreates the search and EPG
 * caches empty. Version 7 to 8 rebuilds only the search caches. The helpers tableExists,
 * columnNames and expr read the old schema at run time, so one INSERT statement fits whichever
 * legacy layout is installed.
 */
package com.lanvovia.iptv.di

import android.content.Context
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.work.WorkManager
import com.lanvovia.iptv.data.db.AccountDao
import com.lanvovia.iptv.data.db.AppDatabase
import com.lanvovia.iptv.data.db.CategoryCacheDao
import com.lanvovia.iptv.data.db.DownloadDao
import com.lanvovia.iptv.data.db.EpgCacheDao
import com.lanvovia.iptv.data.db.FavoriteDao
import com.lanvovia.iptv.data.db.HistoryDao
import com.lanvovia.iptv.data.db.SearchIndexDao
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    /**
     * Rows copied from tables that had no playlist_key column all get this one key. They therefore
     * keep their old (type, stream_id) identity under the new composite primary keys.
     */
    private const val LEGACY_PLAYLIST_KEY = "__legacy__"

    /**
     * There is one migration per start version, and each jumps straight to 7 with the same steps.
     * For example, a version-3 file runs legacyTo7Migration(3) and then MIGRATION_7_8.
     */
    private val LEGACY_TO_7_MIGRATIONS = arrayOf(
        legacyTo7Migration(1),
        legacyTo7Migration(2),
        legacyTo7Migration(3),
        legacyTo7Migration(4),
        legacyTo7Migration(5),
        legacyTo7Migration(6),
    )

    /**
     * Only the three search tables change here. They are dropped and recreated empty, so whatever
     * they held must be built again. User tables and epg_cache are untouched.
     */
    private val MIGRATION_7_8 = object : Migration(7, 8) {
        override fun migrate(db: SupportSQLiteDatabase) {
            recreateSearchCaches(db)
        }
    }

    /**
     * No destructive fallback is configured. An installed version with no migration path therefore
     * makes Room throw rather than wipe the file.
     */
    @Provides @Singleton
    fun provideDb(@ApplicationContext ctx: Context): AppDatabase =
        Room.databaseBuilder(ctx, AppDatabase::class.java, "cleaniptv.db")
            .addMigrations(*LEGACY_TO_7_MIGRATIONS, MIGRATION_7_8)
            .build()

    /**
     * These providers are unscoped; each call asks the singleton AppDatabase for its DAO.
     */
    @Provides fun favDao(db: AppDatabase): FavoriteDao = db.favoriteDao()
    @Provides fun histDao(db: AppDatabase): HistoryDao = db.historyDao()
    @Provides fun acctDao(db: AppDatabase): AccountDao = db.accountDao()
    @Provides fun catDao(db: AppDatabase): CategoryCacheDao = db.categoryDao()
    @Provides fun searchIndexDao(db: AppDatabase): SearchIndexDao = db.searchIndexDao()
    @Provides fun epgCacheDao(db: AppDatabase): EpgCacheDao = db.epgCacheDao()
    @Provides fun downloadDao(db: AppDatabase): DownloadDao = db.downloadDao()

    /**
     * Returns the process-wide WorkManager for the application context.
     */
    @Provides @Singleton
    fun provideWorkManager(@ApplicationContext ctx: Context): WorkManager =
        WorkManager.getInstance(ctx)

    /**
     * The Android open helper runs onUpgrade inside a transaction. If any of these steps throws,
     * the whole move to 7 rolls back and the old tables stay as they were.
     */
    private fun legacyTo7Migration(startVersion: Int): Migration = object : Migration(startVersion, 7) {
        override fun migrate(db: SupportSQLiteDatabase) {
            migrateSavedAccountsToV7(db)
            migrateFavoritesToV7(db)
            migrateHistoryToV7(db)
            migrateCategoryCacheToV7(db)
            migrateDownloadsToV7(db)
            recreateSearchAndEpgCaches(db)
        }
    }

    /**
     * Every table rebuild follows the same pattern: create the target, copy rows only if the old
     * table has the required columns, drop the old table in any case, then rename. With no old
     * table the result is simply empty. If a required column is missing, the old rows are
     * discarded. Example: a legacy row with username "" and no label column gets label 'Playlist'.
     * If last_updated is missing it takes last_used, or the current time in epoch milliseconds
     * when that is missing too.
     */
    internal fun migrateSavedAccountsToV7(db: SupportSQLiteDatabase) {
        createSavedAccountsTable(db, "saved_accounts_v7")
        if (tableExists(db, "saved_accounts")) {
            val columns = columnNames(db, "saved_accounts")
            // The WHERE clause drops rows that would break the NOT NULL columns. INSERT OR IGNORE
            // skips any remaining row that conflicts, such as a duplicate id.
            if (columns.containsAll(listOf("server", "username", "password"))) {
                db.execSQL(
                    """
                    INSERT OR IGNORE INTO saved_accounts_v7
                        (id, label, server, username, password, last_used, expires_at, last_updated)
                    SELECT
                        ${expr(columns, "id", "rowid")},
                        ${expr(columns, "label", "COALESCE(NULLIF(username, ''), 'Playlist')")},
                        server,
                        username,
                        password,
                        ${expr(columns, "last_used", "strftime('%s','now') * 1000")},
                        ${expr(columns, "expires_at", "NULL")},
                        ${expr(columns, "last_updated", expr(columns, "last_used", "strftime('%s','now') * 1000"))}
                    FROM saved_accounts
                    WHERE server IS NOT NULL AND username IS NOT NULL AND password IS NOT NULL
                    """.trimIndent(),
                )
            }
            // The drop happens even when the copy was skipped, so the rename below never meets an
            // existing table.
            db.execSQL("DROP TABLE saved_accounts")
        }
        // The rename gives the table the name Room expects.
        db.execSQL("ALTER TABLE saved_accounts_v7 RENAME TO saved_accounts")
    }

    /**
     * Without an old playlist_key column, duplicate (type, stream_id) pairs collapse. For example,
     * two rows for (live, 42) both map to (__legacy__, live, 42), and INSERT OR IGNORE keeps only
     * the first. Missing names become '' and missing added_at becomes now.
     */
    internal fun migrateFavoritesToV7(db: SupportSQLiteDatabase) {
        createFavoritesTable(db, "favorites_v7")
        if (tableExists(db, "favorites")) {
            val columns = columnNames(db, "favorites")
            if (columns.containsAll(listOf("type", "stream_id"))) {
                db.execSQL(
                    """
                    INSERT OR IGNORE INTO favorites_v7
                        (playlist_key, type, stream_id, name, icon, added_at)
                    SELECT
                        ${expr(columns, "playlist_key", "'$LEGACY_PLAYLIST_KEY'")},
                        type,
                        stream_id,
                        ${expr(columns, "name", "''")},
                        ${expr(columns, "icon", "NULL")},
                        ${expr(columns, "added_at", "strftime('%s','now') * 1000")}
                    FROM favorites
                    WHERE type IS NOT NULL AND stream_id IS NOT NULL
                    """.trimIndent(),
                )
            }
            db.execSQL("DROP TABLE favorites")
        }
        db.execSQL("ALTER TABLE favorites_v7 RENAME TO favorites")
    }

    /**
     * Missing progress columns default to 0. A migrated entry then reads as position 0 of duration
     * 0 and not watched, stamped with the current time when last_watched is absent.
     */
    internal fun migrateHistoryToV7(db: SupportSQLiteDatabase) {
        createHistoryTable(db, "history_v7")
        if (tableExists(db, "history")) {
            val columns = columnNames(db, "history")
            if (columns.containsAll(listOf("type", "stream_id"))) {
                db.execSQL(
                    """
                    INSERT OR IGNORE INTO history_v7
                        (playlist_key, type, stream_id, name, icon, position_ms, duration_ms,
                         watched, container_extension, series_id, season, episode, last_watched)
                    SELECT
                        ${expr(columns, "playlist_key", "'$LEGACY_PLAYLIST_KEY'")},
                        type,
                        stream_id,
                        ${expr(columns, "name", "''")},
                        ${expr(columns, "icon", "NULL")},
                        ${expr(columns, "position_ms", "0")},
                        ${expr(columns, "duration_ms", "0")},
                        ${expr(columns, "watched", "0")},
                        ${expr(columns, "container_extension", "NULL")},
                        ${expr(columns, "series_id", "NULL")},
                        ${expr(columns, "season", "NULL")},
                        ${expr(columns, "episode", "NULL")},
                        ${expr(columns, "last_watched", "strftime('%s','now') * 1000")}
                    FROM history
                    WHERE type IS NOT NULL AND stream_id IS NOT NULL
                    """.trimIndent(),
                )
            }
            db.execSQL("DROP TABLE history")
        }
        db.execSQL("ALTER TABLE history_v7 RENAME TO history")
    }

    /**
     * The category cache carries no playlist key. Its primary key stays (type, category_id), and a
     * missing parent_id becomes 0.
     */
    internal fun migrateCategoryCacheToV7(db: SupportSQLiteDatabase) {
        createCategoryCacheTable(db, "category_cache_v7")
        if (tableExists(db, "category_cache")) {
            val columns = columnNames(db, "category_cache")
            if (columns.containsAll(listOf("type", "category_id", "category_name"))) {
                db.execSQL(
                    """
                    INSERT OR IGNORE INTO category_cache_v7
                        (type, category_id, category_name, parent_id)
                    SELECT
                        type,
                        category_id,
                        category_name,
                        ${expr(columns, "parent_id", "0")}
                    FROM category_cache
                    WHERE type IS NOT NULL AND category_id IS NOT NULL AND category_name IS NOT NULL
                    """.trimIndent(),
                )
            }
            db.execSQL("DROP TABLE category_cache")
        }
        db.execSQL("ALTER TABLE category_cache_v7 RENAME TO category_cache")
    }

    /**
     * The old table must have all seven core columns or nothing is copied. Absent progress
     * defaults to total_bytes -1, downloaded_bytes 0 and status 'queued'. Rows with a null in
     * another NOT NULL column are skipped by OR IGNORE, since the WHERE clause checks only
     * download_id.
     */
    internal fun migrateDownloadsToV7(db: SupportSQLiteDatabase) {
        createDownloadsTable(db, "downloads_v7")
        if (tableExists(db, "downloads")) {
            val columns = columnNames(db, "downloads")
            if (columns.containsAll(listOf("download_id", "type", "source_id", "title", "remote_url", "local_path", "temp_path"))) {
                db.execSQL(
                    """
                    INSERT OR IGNORE INTO downloads_v7
                        (download_id, playlist_key, type, source_id, parent_id, title, image, remote_url,
                         local_path, temp_path, container_extension, duration_ms, total_bytes,
                         downloaded_bytes, file_size_bytes, downloaded_at, status, error, created_at, updated_at)
                    SELECT
                        download_id,
                        ${expr(columns, "playlist_key", "'$LEGACY_PLAYLIST_KEY'")},
                        type,
                        source_id,
                        ${expr(columns, "parent_id", "NULL")},
                        title,
                        ${expr(columns, "image", "NULL")},
                        remote_url,
                        local_path,
                        temp_path,
                        ${expr(columns, "container_extension", "NULL")},
                        ${expr(columns, "duration_ms", "NULL")},
                        ${expr(columns, "total_bytes", "-1")},
                        ${expr(columns, "downloaded_bytes", "0")},
                        ${expr(columns, "file_size_bytes", "0")},
                        ${expr(columns, "downloaded_at", "NULL")},
                        ${expr(columns, "status", "'queued'")},
                        ${expr(columns, "error", "NULL")},
                        ${expr(columns, "created_at", "strftime('%s','now') * 1000")},
                        ${expr(columns, "updated_at", "strftime('%s','now') * 1000")}
                    FROM downloads
                    WHERE download_id IS NOT NULL
                    """.trimIndent(),
                )
            }
            db.execSQL("DROP TABLE downloads")
        }
        db.execSQL("ALTER TABLE downloads_v7 RENAME TO downloads")
    }

    /**
     * These caches are dropped rather than copied, so their contents are lost and must be
     * refetched or rebuilt.
     */
    internal fun recreateSearchAndEpgCaches(db: SupportSQLiteDatabase) {
        recreateSearchCaches(db)
        db.execSQL("DROP TABLE IF EXISTS epg_cache")
        createEpgCacheTable(db)
    }

    /**
     * DROP IF EXISTS lets this run whether or not the tables were present, and the creates then
     * start from nothing.
     */
    private fun recreateSearchCaches(db: SupportSQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS search_index_tokens")
        db.execSQL("DROP TABLE IF EXISTS search_index")
        db.execSQL("DROP TABLE IF EXISTS search_index_meta")
        createSearchIndexTable(db)
        createSearchIndexTokenTable(db)
        createSearchIndexMetaTable(db)
    }

    /**
     * The create helpers must match Room's expected schema column for column, because Room checks
     * the tables after migrating and throws on a mismatch. The table name is a parameter so the
     * "_v7" staging copy can be built first.
     */
    private fun createSavedAccountsTable(db: SupportSQLiteDatabase, tableName: String) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $tableName (
                id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                label TEXT NOT NULL,
                server TEXT NOT NULL,
                username TEXT NOT NULL,
                password TEXT NOT NULL,
                last_used INTEGER NOT NULL,
                expires_at INTEGER,
                last_updated INTEGER NOT NULL
            )
            """.trimIndent(),
        )
    }

    private fun createFavoritesTable(db: SupportSQLiteDatabase, tableName: String) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $tableName (
                playlist_key TEXT NOT NULL,
                type TEXT NOT NULL,
                stream_id INTEGER NOT NULL,
                name TEXT NOT NULL,
                icon TEXT,
                added_at INTEGER NOT NULL,
                PRIMARY KEY(playlist_key, type, stream_id)
            )
            """.trimIndent(),
        )
    }

    private fun createHistoryTable(db: SupportSQLiteDatabase, tableName: String) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $tableName (
                playlist_key TEXT NOT NULL,
                type TEXT NOT NULL,
                stream_id INTEGER NOT NULL,
                name TEXT NOT NULL,
                icon TEXT,
                position_ms INTEGER NOT NULL,
                duration_ms INTEGER NOT NULL,
                watched INTEGER NOT NULL,
                container_extension TEXT,
                series_id INTEGER,
                season INTEGER,
                episode INTEGER,
                last_watched INTEGER NOT NULL,
                PRIMARY KEY(playlist_key, type, stream_id)
            )
            """.trimIndent(),
        )
    }

    private fun createCategoryCacheTable(db: SupportSQLiteDatabase, tableName: String) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $tableName (
                type TEXT NOT NULL,
                category_id TEXT NOT NULL,
                category_name TEXT NOT NULL,
                parent_id INTEGER NOT NULL,
                PRIMARY KEY(type, category_id)
            )
            """.trimIndent(),
        )
    }

    private fun createDownloadsTable(db: SupportSQLiteDatabase, tableName: String) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $tableName (
                download_id TEXT NOT NULL,
                playlist_key TEXT NOT NULL,
                type TEXT NOT NULL,
                source_id TEXT NOT NULL,
                parent_id INTEGER,
                title TEXT NOT NULL,
                image TEXT,
                remote_url TEXT NOT NULL,
                local_path TEXT NOT NULL,
                temp_path TEXT NOT NULL,
                container_extension TEXT,
                duration_ms INTEGER,
                total_bytes INTEGER NOT NULL,
                downloaded_bytes INTEGER NOT NULL,
                file_size_bytes INTEGER NOT NULL,
                downloaded_at INTEGER,
                status TEXT NOT NULL,
                error TEXT,
                created_at INTEGER NOT NULL,
                updated_at INTEGER NOT NULL,
                PRIMARY KEY(download_id)
            )
            """.trimIndent(),
        )
    }

    /**
     * The index name follows Room's index_<table>_<columns> pattern, so the migrated schema
     * matches a Room-declared index.
     */
    private fun createSearchIndexTable(db: SupportSQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS search_index (
                playlist_key TEXT NOT NULL,
                type TEXT NOT NULL,
                item_id INTEGER NOT NULL,
                name TEXT NOT NULL,
                search_key TEXT NOT NULL,
                image TEXT,
                category_id TEXT,
                container_extension TEXT,
                updated_at INTEGER NOT NULL,
                PRIMARY KEY(playlist_key, type, item_id)
            )
            """.trimIndent(),
        )
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS index_search_index_playlist_key_type_search_key " +
                "ON search_index(playlist_key, type, search_key)",
        )
    }

    /**
     * Two indexes are kept: one for lookups by token and one by item_id, each within a playlist
     * and type.
     */
    private fun createSearchIndexTokenTable(db: SupportSQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS search_index_tokens (
                playlist_key TEXT NOT NULL,
                type TEXT NOT NULL,
                token TEXT NOT NULL,
                item_id INTEGER NOT NULL,
                PRIMARY KEY(playlist_key, type, token, item_id)
            )
            """.trimIndent(),
        )
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS index_search_index_tokens_playlist_key_type_token " +
                "ON search_index_tokens(playlist_key, type, token)",
        )
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS index_search_index_tokens_playlist_key_type_item_id " +
                "ON search_index_tokens(playlist_key, type, item_id)",
        )
    }

    /**
     * The status columns default to 'complete', so a row inserted without them reads as fully
     * built.
     */
    private fun createSearchIndexMetaTable(db: SupportSQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS search_index_meta (
                playlist_key TEXT NOT NULL,
                built_at INTEGER NOT NULL,
                live_count INTEGER NOT NULL,
                movie_count INTEGER NOT NULL,
                series_count INTEGER NOT NULL,
                live_status TEXT NOT NULL DEFAULT 'complete',
                movie_status TEXT NOT NULL DEFAULT 'complete',
                series_status TEXT NOT NULL DEFAULT 'complete',
                PRIMARY KEY(playlist_key)
            )
            """.trimIndent(),
        )
    }

    /**
     * Each row holds one stream's listings as JSON text, keyed per playlist, with the time it was
     * refreshed.
     */
    private fun createEpgCacheTable(db: SupportSQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS epg_cache (
                playlist_key TEXT NOT NULL,
                stream_id INTEGER NOT NULL,
                listings_json TEXT NOT NULL,
                refreshed_at INTEGER NOT NULL,
                PRIMARY KEY(playlist_key, stream_id)
            )
            """.trimIndent(),
        )
    }

    /**
     * Returns true as soon as sqlite_master has at least one table row with that name. The use
     * block closes the cursor even on this early return.
     */
    private fun tableExists(db: SupportSQLiteDatabase, tableName: String): Boolean {
        db.query(
            "SELECT name FROM sqlite_master WHERE type='table' AND name=?",
            arrayOf(tableName),
        ).use { cursor ->
            return cursor.moveToFirst()
        }
    }

    private fun columnNames(db: SupportSQLiteDatabase, tableName: String): Set<String> {
        val columns = mutableSetOf<String>()
        db.query("PRAGMA table_info($tableName)").use { cursor ->
            val nameIndex = cursor.getColumnIndex("name")
            while (cursor.moveToNext()) {
                if (nameIndex >= 0) columns += cursor.getString(nameIndex)
            }
        }
        return columns
    }

    /**
     * Yields the column itself when the old table has it, otherwise the fallback SQL. Example:
     * with columns {type, stream_id}, expr(columns, "name", "''") gives '' and every copied row
     * gets an empty name. The fallback can itself be an expr call, as in last_updated.
     */
    private fun expr(columns: Set<String>, columnName: String, fallback: String): String =
        if (columns.contains(columnName)) columnName else fallback
}
