package com.obterex.mobile;

public final class R {
  private R() {}

  public static final class drawable {
    public static int app_icon = 0x7f07004f;
    public static int dialog_surface = 0x7f070058;
    public static int ic_stat_radiant = 0x7f070060;
    public static int rei_brand = 0x7f07006e;
    private drawable() {}
  }

  public static final class string {
    public static int rei_asset_statements = 0x7f0c0030;
    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f0d0005;
    public static int AppThemeBase = 0x7f0d0006;
    public static int ReiDialog = 0x7f0d00ad;
    public static int ReiDialogButton = 0x7f0d00ae;
    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f0f0000;
    public static int network_security_config = 0x7f0f0002;
    public static int receipt_camera_paths = 0x7f0f0003;
    private xml() {}
  }
}
