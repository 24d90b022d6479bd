package com.lanvovia.iptv.ui.favorites;

public final class FavoritesViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.lanvovia.iptv.ui.favorites.FavoritesViewModel";
}
