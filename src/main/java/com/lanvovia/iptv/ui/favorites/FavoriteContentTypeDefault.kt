package com.lanvovia.iptv.ui.favorites

// Default content type for the favorites list: none for any item.
object FavoriteContentTypeDefault :
    Function1<Any?, Nothing?> {
  /**
   * Returning null gives every item the same content type.
   */
  override operator fun invoke(item: Any?): Nothing? = null
}
