package com.lanvovia.iptv.ui.home

private class SearchEntriesLoader(
    private val toEntries: suspend (List<Any>) -> List<SearchEntry>,
    private val uniqueItems: List<Any>,
) {
    /**
     * Conversion runs only when invoked; items pass through as they are.
     */
    suspend operator fun invoke(): List<SearchEntry> {
        return toEntries(uniqueItems)
    }
}
