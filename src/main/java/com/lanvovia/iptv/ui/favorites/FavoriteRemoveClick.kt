/*
 * Hands the whole favorite entity to the onRemove callback unchanged.
 */
package com.lanvovia.iptv.ui.favorites

import com.lanvovia.iptv.data.db.FavoriteEntity

internal fun FavoriteRemoveClick(
  onRemove: (FavoriteEntity) -> Unit,
  fav: FavoriteEntity,
): Unit = onRemove(fav)
