/*
 * One mini guide row: a channel, its now/next titles and favorite flag.
 */
package com.lanvovia.iptv.ui.player

data class LiveMiniGuideChannel(
    val streamId: Int,
    val name: String,
    val logo: String? = null,
    val nowTitle: String? = null,
    val nextTitle: String? = null,
    val isFavorite: Boolean = false,
)
