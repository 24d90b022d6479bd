package com.lanvovia.iptv.ui.download;

public final class DownloadsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.lanvovia.iptv.ui.download.DownloadsViewModel";
}
