package com.lorrivel;

public final class R {
  private R() {}
  public static final class color {
    private color() {}
    public static int ic_launcher_background = 0x7f0600a4;
    public static int notification_green = 0x7f060408;
  }
  public static final class drawable {
    private drawable() {}
    public static int ic_stat_orbicrypt = 0x7f0800b5;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f0800f2;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f0800f3;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f0800f4;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f0800f5;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f0800f6;
    public static int rn_edit_text_material = 0x7f080108;
    public static int src_assets_icons_skull = 0x7f08010a;
  }
  public static final class integer {
    private integer() {}
    public static int react_native_dev_server_port = 0x7f0a0046;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_foreground = 0x7f0e0001;
    public static int ic_launcher_round = 0x7f0e0002;
  }
  public static final class raw {
    private raw() {}
    public static int keep = 0x7f100001;
  }
  public static final class string {
    private string() {}
    public static int app_name = 0x7f11001d;
    public static int gcm_defaultSenderId = 0x7f110076;
    public static int google_api_key = 0x7f11007a;
    public static int google_app_id = 0x7f11007b;
    public static int google_crash_reporting_api_key = 0x7f11007c;
    public static int google_storage_bucket = 0x7f11007d;
    public static int project_id = 0x7f1100fc;
    public static int react_native_dev_server_ip = 0x7f1100fe;
  }
  public static final class style {
    private style() {}
    public static int AppTheme = 0x7f12000d;
  }
  public static final class xml {
    private xml() {}
    public static int network_security_config = 0x7f140004;
  }
}
