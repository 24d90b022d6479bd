/*
 * Keeps PlaylistsViewModel's fully qualified class name as the key module's lazy map key.
 */
package com.lanvovia.iptv.ui.playlist;

public final class PlaylistsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.lanvovia.iptv.ui.playlist.PlaylistsViewModel";
}
