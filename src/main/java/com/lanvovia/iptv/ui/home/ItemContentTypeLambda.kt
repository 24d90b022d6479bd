/*
 * Turns a per-item content-type function into a lookup by index over items.
 */
package com.lanvovia.iptv.ui.home

fun itemContentTypeLambda(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? = { index -> contentType(items[index]) }
