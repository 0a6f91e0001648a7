package com.melvetix.safety;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 2131099681;

    public static int ic_launcher_background = 2131099763;

    public static int night_blue = 2131100467;

    public static int red = 2131100479;

    public static int white = 2131100494;

    private color() {}
  }

  public static final class drawable {
    public static int ic_close = 2131230963;

    public static int ic_launcher = 2131230965;

    public static int ic_launcher_round = 2131230966;

    public static int ic_notification = 2131230974;

    public static int ic_open = 2131230975;

    public static int ic_stop = 2131230977;

    private drawable() {}
  }

  public static final class id {
    public static int splash_logo = 2131362329;

    public static int splash_logo_overlay = 2131362330;

    public static int splash_overlay = 2131362331;

    public static int splash_root = 2131362332;

    public static int swipeRefreshLayout = 2131362356;

    public static int webView = 2131362424;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131558428;

    public static int activity_splash = 2131558429;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131689472;

    public static int ic_launcher_foreground = 2131689473;

    public static int ic_launcher_round = 2131689474;

    private mipmap() {}
  }

  public static final class raw {
    public static int alarm1 = 2131820544;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131886108;

    private string() {}
  }

  public static final class style {
    public static int Base_Theme_SafeguardPro = 2131951736;

    public static int Theme_SafeguardPro = 2131952296;

    public static int Theme_MelvetixSafety = 2131952297;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 2132082688;

    public static int data_extraction_rules = 2132082689;

    private xml() {}
  }
}
