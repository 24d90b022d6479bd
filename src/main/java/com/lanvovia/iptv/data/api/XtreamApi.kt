/*
 * Retrofit interface for an Xtream-style player API. Each call is a suspend GET that adds username
 * and password as query parameters to a fixed action path, and the configured converter decodes
 * the body into the model types. authenticate alone takes its whole URL from the caller.
 */
package com.lanvovia.iptv.data.api

import com.lanvovia.iptv.data.model.AuthResponse
import com.lanvovia.iptv.data.model.Category
import com.lanvovia.iptv.data.model.LiveStream
import com.lanvovia.iptv.data.model.SeriesInfoResponse
import com.lanvovia.iptv.data.model.SeriesItem
import com.lanvovia.iptv.data.model.ShortEpgResponse
import com.lanvovia.iptv.data.model.VodInfoResponse
import com.lanvovia.iptv.data.model.VodStream
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Xtream-style player_api.php, relative to the server root. A null category_id is left out of
 * the query, which lists every category.
 */
interface XtreamApi {
    @GET
    suspend fun authenticate(@Url url: String): AuthResponse

    /**
     * A non-2xx response makes the suspend call throw, and so does a body that is not a JSON array
     * where a List is declared; the caller must handle both.
     */
    @GET("player_api.php?action=get_live_categories")
    suspend fun getLiveCategories(@Query("username") user: String, @Query("password") pass: String): List<Category>

    @GET("player_api.php?action=get_live_streams")
    suspend fun getLiveStreams(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("category_id") categoryId: String?,
    ): List<LiveStream>

    @GET("player_api.php?action=get_vod_categories")
    suspend fun getVodCategories(@Query("username") user: String, @Query("password") pass: String): List<Category>

    @GET("player_api.php?action=get_vod_streams")
    suspend fun getVodStreams(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("category_id") categoryId: String?,
    ): List<VodStream>

    @GET("player_api.php?action=get_vod_info")
    suspend fun getVodInfo(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("vod_id") id: Int,
    ): VodInfoResponse

    /**
     * Categories for live, movies and series come from three separate actions with the same
     * parameters and the same Category shape.
     */
    @GET("player_api.php?action=get_series_categories")
    suspend fun getSeriesCategories(@Query("username") user: String, @Query("password") pass: String): List<Category>

    @GET("player_api.php?action=get_series")
    suspend fun getSeries(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("category_id") categoryId: String?,
    ): List<SeriesItem>

    @GET("player_api.php?action=get_series_info")
    suspend fun getSeriesInfo(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("series_id") id: Int,
    ): SeriesInfoResponse

    /**
     * limit is passed through as given, and the server decides how many listings it returns;
     * listings stays null when the body has no epg_listings key.
     */
    @GET("player_api.php?action=get_short_epg")
    suspend fun getShortEpg(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("stream_id") streamId: Int,
        @Query("limit") limit: Int,
    ): ShortEpgResponse
}
