/*
 * Reads and writes a per-playlist search index made of title rows, token rows and one meta row per
 * playlist. Writers store titles together with their tokens through putIndexed and record counts
 * and per-type status with putMeta. Readers match either on search_key by prefix or substring, or
 * through the token table by prefix or substring. Each read is capped by limit.
 */
package com.lanvovia.iptv.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface SearchIndexDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putMeta(meta: SearchIndexMetaEntity)

    @Query("SELECT * FROM search_index_meta WHERE playlist_key = :playlistKey")
    suspend fun meta(playlistKey: String): SearchIndexMetaEntity?

    @Query("SELECT * FROM search_index WHERE playlist_key = :playlistKey AND type = :type ORDER BY name COLLATE NOCASE ASC")
    suspend fun list(playlistKey: String, type: String): List<SearchIndexEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(items: List<SearchIndexEntity>)

    /**
     * Writes the items and then their tokens in one transaction.
     * Does nothing when items is empty.
     */
    @Transaction
    suspend fun putIndexed(
        items: List<SearchIndexEntity>,
        tokens: List<SearchIndexTokenEntity>,
    ) {
        // An empty batch returns before any write, so any tokens passed with it are dropped too.
        if (items.isEmpty()) return
        put(items)
        if (tokens.isNotEmpty()) putTokens(tokens)
    }

    /**
     * Removes only title rows; clearPlaylistTokens and clearMeta must be called separately to drop
     * tokens and the meta row.
     */
    @Query("DELETE FROM search_index WHERE playlist_key = :playlistKey")
    suspend fun clearPlaylist(playlistKey: String)

    /**
     * The extra comparison against prefixEnd gives an upper bound on search_key, so the caller
     * must pass a value above every key that starts with prefix. LIKE treats any % or _ inside
     * prefix as a wildcard.
     */
    @Query("SELECT * FROM search_index WHERE playlist_key = :playlistKey AND type = :type AND search_key LIKE :prefix || '%' AND search_key < :prefixEnd ORDER BY name COLLATE NOCASE ASC LIMIT :limit")
    suspend fun searchByNamePrefix(playlistKey: String, type: String, prefix: String, prefixEnd: String, limit: Int): List<SearchIndexEntity>

    /**
     * The inner LIMIT picks up to limit matches in no set order before the outer sort, so the
     * result is not the alphabetically first names.
     */
    @Query("SELECT * FROM (SELECT * FROM search_index WHERE playlist_key = :playlistKey AND type = :type AND search_key LIKE '%' || :pattern || '%' LIMIT :limit) ORDER BY name COLLATE NOCASE ASC")
    suspend fun searchByLimitedLike(playlistKey: String, type: String, pattern: String, limit: Int): List<SearchIndexEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putTokens(items: List<SearchIndexTokenEntity>)

    @Query("SELECT COUNT(*) FROM search_index_tokens WHERE playlist_key = :playlistKey AND type = :type")
    suspend fun tokenCount(playlistKey: String, type: String): Int

    /**
     * Rows come ordered by the matched token first, then by name. With no DISTINCT, an item with
     * several matching tokens can appear more than once and use up the limit.
     */
    @Query(
        "SELECT item.* FROM search_index_tokens AS token " +
            "INNER JOIN search_index AS item ON item.playlist_key = token.playlist_key " +
            "AND item.type = token.type AND item.item_id = token.item_id " +
            "WHERE token.playlist_key = :playlistKey AND token.type = :type " +
            "AND token.token >= :prefix AND token.token < :prefixEnd " +
            "ORDER BY token.token ASC, item.name COLLATE NOCASE ASC LIMIT :limit",
    )
    suspend fun searchByTokenPrefix(
        playlistKey: String,
        type: String,
        prefix: String,
        prefixEnd: String,
        limit: Int,
    ): List<SearchIndexEntity>

    /**
     * DISTINCT collapses items reached through several matching tokens before the limit is
     * applied.
     */
    @Query(
        "SELECT DISTINCT item.* FROM search_index_tokens AS token " +
            "INNER JOIN search_index AS item ON item.playlist_key = token.playlist_key " +
            "AND item.type = token.type AND item.item_id = token.item_id " +
            "WHERE token.playlist_key = :playlistKey AND token.type = :type " +
            "AND token.token LIKE '%' || :pattern || '%' " +
            "ORDER BY item.name COLLATE NOCASE ASC LIMIT :limit",
    )
    suspend fun searchByTokenContains(
        playlistKey: String,
        type: String,
        pattern: String,
        limit: Int,
    ): List<SearchIndexEntity>

    @Query("DELETE FROM search_index_meta WHERE playlist_key = :playlistKey")
    suspend fun clearMeta(playlistKey: String)

    @Query("DELETE FROM search_index_tokens WHERE playlist_key = :playlistKey")
    suspend fun clearPlaylistTokens(playlistKey: String)

    @Query("SELECT COUNT(*) FROM search_index WHERE playlist_key = :playlistKey")
    suspend fun count(playlistKey: String): Int
}
