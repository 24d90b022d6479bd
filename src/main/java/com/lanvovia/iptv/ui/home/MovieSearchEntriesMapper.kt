/*
 * Exposes the toMovieSearchEntries extension as a suspend callable that turns movies into search
 * entries.
 */
package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.model.VodStream

internal class MovieSearchEntriesMapper {
    suspend operator fun invoke(uniqueMovies: List<VodStream>): List<SearchEntry> {
        return uniqueMovies.toMovieSearchEntries()
    }
}
