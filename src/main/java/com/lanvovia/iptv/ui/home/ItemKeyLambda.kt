/*
 * Turns a per-item key function into a lookup by index over items; an out-of-range index throws.
 */
package com.lanvovia.iptv.ui.home

fun itemKeyLambda(key: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? = { index -> key(items[index]) }
