/*
 * Keeps PlayerViewModel's fully qualified class name as the binds module's lazy map key.
 */
package com.lanvovia.iptv.ui.player;

public final class PlayerViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.lanvovia.iptv.ui.player.PlayerViewModel";
}
