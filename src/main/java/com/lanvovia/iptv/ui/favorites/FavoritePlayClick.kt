/*
 * Starts playback by passing the type, stream_id and name to onPlay.
 */
package com.lanvovia.iptv.ui.favorites

import com.lanvovia.iptv.data.db.FavoriteEntity

internal fun FavoritePlayClick(
  onPlay: (String, Int, String) -> Unit,
  type: String,
  fav: FavoriteEntity,
): Unit = onPlay(type, fav.stream_id, fav.name)
