/*
 * Counts the selected section's items per category id on the default dispatcher, picking the live,
 * movie or series list from the triple and returning an empty map for any other section.
 */
package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.model.LiveStream
import com.lanvovia.iptv.data.model.SeriesItem
import com.lanvovia.iptv.data.model.VodStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun categoryCounts(sectionLists: Triple<Section, List<LiveStream>, Pair<List<VodStream>, List<SeriesItem>>>): Map<String, Int> =
    withContext(Dispatchers.Default) {
        val (sec, live, rest) = sectionLists
        when (sec) {
            // Items with a null category_id share one substitute key, so they are still counted
            // rather than dropped.
            Section.LIVE -> live.groupingBy { it.category_id ?: "" }.eachCount()
            Section.MOVIES -> rest.first.groupingBy { it.category_id ?: "" }.eachCount()
            Section.SERIES -> rest.second.groupingBy { it.category_id ?: "" }.eachCount()
            else -> return@withContext emptyMap()
        }
    }
