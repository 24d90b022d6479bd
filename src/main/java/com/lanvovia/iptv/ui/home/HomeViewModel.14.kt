package com.lanvovia.iptv.ui.home

import androidx.lifecycle.ViewModel
import com.lanvovia.iptv.data.model.LiveStream
import com.lanvovia.iptv.data.model.SeriesItem
import com.lanvovia.iptv.data.model.VodStream

/**
 * Extends ViewModel so its state survives configuration changes such as rotation; the nested types
 * are data classes, so equal fields compare equal.
 */
class HomeViewModel : ViewModel() {

    /** A list request: the rows, the search text, the sort mode and a row limit. */
    private data class ListReq<T>(
        val list: List<T>, val search: String, val sort: SortMode,
        val limit: Int,
    )

    /** Holds the section, the live, VOD and series lists and the search text. */
    private data class Holder(val section: Section,
                              val live: List<LiveStream>,
                              val vod: List<VodStream>,
                              val series: List<SeriesItem>,
                              val search: String)

}
