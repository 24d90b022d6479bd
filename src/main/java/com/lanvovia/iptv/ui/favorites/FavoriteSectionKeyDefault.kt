package com.lanvovia.iptv.ui.favorites

// Default item key for the favorites list: no key for any item.
object FavoriteSectionKeyDefault :
    Function1<Any?, Nothing?> {
  /**
   * Returning null for every item leaves list items keyed by position.
   */
  override operator fun invoke(it: Any?): Nothing? = null
}
