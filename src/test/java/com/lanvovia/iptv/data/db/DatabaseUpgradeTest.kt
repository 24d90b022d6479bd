/*
 * Builds an on-disk database as each schema version from 1 to 7 would have left it, seeds one
 * account, one favourite and one history row, then opens the file through AppModule.provideDb and
 * reads the rows back through the DAOs. createOld drives a plain SupportSQLiteOpenHelper whose
 * onCreate lays out the tables and calls insert, which fills only the columns that version has,
 * taking their values from the shared values map. Each pass of the loop deletes the file first, so
 * every version starts from its own fresh file.
 */
package com.lanvovia.iptv.data.db

import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import com.lanvovia.iptv.di.AppModule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A database left by each older version opens at the current one through AppModule's migrations,
 * passes Room's schema check and keeps its saved playlists, favourites and history. Versions 1-6
 * are modelled as tables that gain columns version by version; version 7 is the schema the
 * migrations themselves create.
 */
@RunWith(RobolectricTestRunner::class)
class DatabaseUpgradeTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * One value per column name across all three tables. insert keeps only the names a table
     * really has, so columns missing at an older version are left out. Columns not listed here,
     * such as id and icon, get no value from the insert.
     */
    private val values = mapOf(
        "server" to "http://s", "username" to "u", "password" to "p", "label" to "L", "last_used" to 5L,
        "last_updated" to 6L, "type" to "live", "stream_id" to 7, "name" to "N", "added_at" to 1L,
        "playlist_key" to "k", "position_ms" to 1000L, "duration_ms" to 2000L, "watched" to 0, "last_watched" to 3L,
    )

    @Test
    fun everyOldVersionUpgradesKeepingUserData() = runBlocking {
        for (version in 1..7) {
            // Without this delete, provideDb would find the file the previous pass had already
            // upgraded, and createOld would not lay out the older schema.
            ctx.deleteDatabase("cleaniptv.db")
            createOld(version)
            // Room reads the version createOld stamped on the file and runs AppModule's migrations
            // from that version up to the current one.
            val db = AppModule.provideDb(ctx)
            // Tables before version 6 have no playlist_key, so the rows are expected under
            // "__legacy__". From version 6 on, the seeded "k" must survive.
            val key = if (version >= 6) "k" else "__legacy__"
            // Version 1 has no label column, so the expected label falls back to the username "u".
            // From version 2 on, the seeded "L" must be kept.
            assertEquals("v$version", listOf("u" to if (version >= 2) "L" else "u"),
                db.accountDao().list().first().map { it.username to it.label })
            assertEquals("v$version", listOf(7), db.favoriteDao().list(key, "live").first().map { it.stream_id })
            // Version 1 history has no position_ms, so the expected position is 0. From version 2
            // on, the seeded 1000 must be kept.
            assertEquals("v$version", if (version >= 2) 1000L else 0L, db.historyDao().get(key, "live", 7)?.position_ms)
            // Closed before the next pass deletes the file.
            db.close()
        }
    }

    private fun createOld(version: Int) {
        // The version passed here becomes the file's user_version, which Room later reads as the
        // old version.
        val callback = object : SupportSQLiteOpenHelper.Callback(version) {
            override fun onCreate(db: SupportSQLiteDatabase) {
                // Version 7 is created by the migration helpers themselves, so the schema matches
                // exactly what they produce.
                if (version == 7) {
                    AppModule.migrateSavedAccountsToV7(db)
                    AppModule.migrateFavoritesToV7(db)
                    AppModule.migrateHistoryToV7(db)
                    AppModule.migrateCategoryCacheToV7(db)
                    AppModule.migrateDownloadsToV7(db)
                    AppModule.recreateSearchAndEpgCaches(db)
                } else {
                    // take(extra) adds that many optional columns, in list order, capped at the
                    // list's length. For example, version 3 gives extra 2: saved_accounts gains
                    // label and last_used, favorites gains name and added_at, and history gains
                    // position_ms and duration_ms. Version 6 gives extra 5, which takes every
                    // optional column in all three tables.
                    val extra = version - 1
                    val key = if (version == 6) listOf("playlist_key TEXT") else emptyList()
                    table(db, "saved_accounts", listOf("id INTEGER PRIMARY KEY AUTOINCREMENT", "server TEXT", "username TEXT",
                        "password TEXT") + listOf("label TEXT", "last_used INTEGER", "last_updated INTEGER").take(extra))
                    table(db, "favorites", listOf("type TEXT", "stream_id INTEGER") +
                        listOf("name TEXT", "added_at INTEGER", "icon TEXT").take(extra) + key)
                    table(db, "history", listOf("type TEXT", "stream_id INTEGER") +
                        listOf("position_ms INTEGER", "duration_ms INTEGER", "last_watched INTEGER", "watched INTEGER").take(extra) + key)
                }
                // Seeding runs for every version, including 7, and only after the tables exist.
                listOf("saved_accounts", "favorites", "history").forEach { insert(db, it) }
            }

            // The file is always deleted before this helper opens it, so it is only ever created
            // and never upgraded.
            override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
        }
        val config = SupportSQLiteOpenHelper.Configuration.builder(ctx).name("cleaniptv.db").callback(callback).build()
        // Reading writableDatabase forces the file to be created and onCreate to run. close then
        // releases the file before Room opens it.
        FrameworkSQLiteOpenHelperFactory().create(config).apply { writableDatabase; close() }
    }

    private fun table(db: SupportSQLiteDatabase, name: String, columns: List<String>) =
        db.execSQL("CREATE TABLE $name (${columns.joinToString()})")

    private fun insert(db: SupportSQLiteDatabase, table: String) {
        val columns = db.query("PRAGMA table_info($table)").use { c ->
            generateSequence { if (c.moveToNext()) c.getString(c.getColumnIndexOrThrow("name")) else null }.toList()
        }.filter { it in values }
        // One "?" per kept column, and the bound values are taken in the same column order.
        db.execSQL(
            "INSERT INTO $table (${columns.joinToString()}) VALUES (${columns.joinToString { "?" }})",
            columns.map { values[it] }.toTypedArray(),
        )
    }
}
