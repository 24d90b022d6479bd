/*
 * Exposes the toLiveSearchEntries extension as a suspend callable that turns live streams into
 * search entries.
 */
package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.model.LiveStream

internal class LiveSearchEntriesMapper {
    suspend operator fun invoke(uniqueLive: List<LiveStream>): List<SearchEntry> {
        return uniqueLive.toLiveSearchEntries()
    }
}
