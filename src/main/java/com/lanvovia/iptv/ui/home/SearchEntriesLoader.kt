/*
 * Holds a list and its conversion function so the conversion runs later, once per call.
 */
package com.lanvovia.iptv.ui.home

internal class SearchEntriesLoader<T>(
    private val toEntries: suspend (List<T>) -> List<SearchEntry>,
    private val uniqueItems: List<T>,
) {
    suspend operator fun invoke(): List<SearchEntry> {
        return toEntries(uniqueItems)
    }
}
