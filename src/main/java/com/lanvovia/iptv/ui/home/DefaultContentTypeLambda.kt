/*
 * Supplies a content-type function that returns null for every item.
 */
package com.lanvovia.iptv.ui.home

val defaultContentTypeLambda: (Any?) -> Nothing? = { null }
