/*
 * Names each player control, from lock and favorite to playback actions.
 */
package com.lanvovia.iptv.ui.player

enum class PlayerControl {
    UNLOCK, CLOSE, FAVORITE, RESIZE, SUBTITLES, AUDIO, LOCK,
    REPLAY, PLAY, FORWARD,
}
