/*
 * Exposes the home view model's fully qualified class name.
 */
package com.lanvovia.iptv.ui.home;

public final class HomeViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.lanvovia.iptv.ui.home.HomeViewModel";
}
