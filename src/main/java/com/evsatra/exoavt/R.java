package com.evsatra.exoavt;

public final class R {

  private R() {}

  public static final class color {
    private color() {}

    public static int exo_black = 0x7f020004;
    public static int exo_cream = 0x7f020005;
    public static int exo_red = 0x7f020006;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f040006;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0a0003;
  }

  public static final class style {
    private style() {}

    public static int Theme_ExoAVT = 0x7f0b0009;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f0d0000;
  }
}
