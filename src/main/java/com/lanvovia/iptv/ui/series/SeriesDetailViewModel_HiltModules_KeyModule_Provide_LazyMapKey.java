/*
 * Keeps SeriesDetailViewModel's fully qualified class name as the key module's lazy map key.
 */
package com.lanvovia.iptv.ui.series;

public final class SeriesDetailViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.lanvovia.iptv.ui.series.SeriesDetailViewModel";
}
