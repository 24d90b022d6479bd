/*
 * Grouping of VOD streams by category id, usable with Kotlin's grouping operations.
 */
package com.lanvovia.iptv.ui.home

import com.lanvovia.iptv.data.model.VodStream

class VodStreamCategoryGrouping(private val source: Iterable<VodStream>) : Grouping<VodStream, String> {
    override fun sourceIterator(): Iterator<VodStream> = source.iterator()
    /**
     * A null category id falls into the "" group.
     */
    override fun keyOf(element: VodStream): String = element.category_id ?: ""
}
