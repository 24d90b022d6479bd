/*
 * Exposes the toSeriesSearchEntries extension as a suspend callable that turns series into search
 * entries.
 */
package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.model.SeriesItem

internal class SeriesSearchEntriesMapper {
    suspend operator fun invoke(uniqueSeries: List<SeriesItem>): List<SearchEntry> {
        return uniqueSeries.toSeriesSearchEntries()
    }
}
