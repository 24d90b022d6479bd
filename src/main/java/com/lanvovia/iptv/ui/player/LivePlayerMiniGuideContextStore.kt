/*
 * Holds one process-wide mini guide context, which each put overwrites; currentFor returns it only
 * when it matches the requested playlist and stream.
 */
package com.lanvovia.iptv.ui.player

object LivePlayerMiniGuideContextStore {
    @Volatile
    private var context: LiveMiniGuideContext? = null

    fun put(value: LiveMiniGuideContext) {
        context = value
    }

    fun currentFor(playlistKey: String?, currentStreamId: Int): LiveMiniGuideContext? {
        // Read once, so both checks below test the same snapshot.
        val snapshot = context ?: return null
        if (snapshot.playlistKey != playlistKey) return null
        val containsCurrent =
            snapshot.fallbackChannel?.streamId == currentStreamId ||
                snapshot.sourceChannels.any { it.stream_id == currentStreamId }
        return if (containsCurrent) snapshot else null
    }
}
