package com.lanvovia.iptv.ui.home

/** Turns each combined section/category/sort and string emission into a plain Unit signal. */
class SectionSortChangeSignal : suspend (Triple<Section, String?, SortMode>, String) -> Unit {
    /**
     * Both arguments are ignored; only the arrival of an emission matters.
     */
    override suspend fun invoke(inputs: Triple<Section, String?, SortMode>, value: String) = Unit
}
