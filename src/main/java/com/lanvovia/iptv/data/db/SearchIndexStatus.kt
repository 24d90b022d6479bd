/*
 * String values stored in the meta row's per-type status columns.
 */
package com.lanvovia.iptv.data.db

object SearchIndexStatus {
    const val COMPLETE = "complete"
    const val PARTIAL = "partial"
    const val UNAVAILABLE = "unavailable"
}
