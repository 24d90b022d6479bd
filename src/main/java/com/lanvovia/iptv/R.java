package com.lanvovia.iptv;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int libertytv_bg = 0x7f06000b;

    public static int libertytv_purple = 0x7f06000c;

    public static int libertytv_surface = 0x7f06000d;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_bg = 0x7f080058;

    public static int ic_launcher_fg = 0x7f080059;

    public static int launch_background = 0x7f08005a;

    public static int splash_logo = 0x7f0800b4;

    public static int tv_banner = 0x7f0800b5;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_round = 0x7f0d0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0f0001;

    public static int saas_app_disabled_title = 0x7f0f0099;

    public static int saas_error_bad_creds = 0x7f0f009a;

    public static int saas_error_iptv_unreachable = 0x7f0f009b;

    public static int saas_error_missing_fields = 0x7f0f009c;

    public static int saas_error_network = 0x7f0f009d;

    public static int saas_force_update_button = 0x7f0f009e;

    public static int saas_force_update_title = 0x7f0f009f;

    public static int saas_login_button = 0x7f0f00a0;

    public static int saas_login_subtitle = 0x7f0f00a1;

    public static int saas_maintenance_title = 0x7f0f00a2;

    public static int saas_need_help = 0x7f0f00a3;

    public static int saas_password_label = 0x7f0f00a4;

    public static int saas_support_url_fallback = 0x7f0f00a5;

    public static int saas_username_label = 0x7f0f00a6;
  }

  public static final class style {
    private style() {}

    public static int Theme_LibertyTV_App = 0x7f10002f;

    public static int Theme_LibertyTV_Launcher = 0x7f100030;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f120000;
  }
}
