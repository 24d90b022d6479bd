/*
 * Grouping of live streams by category id, usable with Kotlin's eachCount, fold or aggregate
 * operations.
 */
package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.model.LiveStream

class LiveStreamCategoryGrouping(private val source: Iterable<LiveStream>) : Grouping<LiveStream, String> {
    override fun sourceIterator(): Iterator<LiveStream> = source.iterator()
    /**
     * A null category id and an empty id share one group keyed by "".
     */
    override fun keyOf(element: LiveStream): String = element.category_id ?: ""
}
