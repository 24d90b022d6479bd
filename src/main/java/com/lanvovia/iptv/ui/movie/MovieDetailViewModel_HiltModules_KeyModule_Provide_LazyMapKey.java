/*
 * Holds the fully qualified MovieDetailViewModel class name as a string key.
 */
package com.lanvovia.iptv.ui.movie;

public final class MovieDetailViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.lanvovia.iptv.ui.movie.MovieDetailViewModel";
}
