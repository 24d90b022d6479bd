package com.lanvovia.iptv;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "com.lanvovia.iptv";

  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 2;

  public static final String VERSION_NAME = "1.1.0-saas";

  public static final String SAAS_API_BASE_URL = "https://account.streamhost.example/";
}
