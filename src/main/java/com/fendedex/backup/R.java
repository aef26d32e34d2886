package com.fendedex.backup;

public final class R {
  private R() {}

  public static final class drawable {
    public static int logo = 0x7f07009b;

    private drawable() {}
  }

  public static final class color {
    public static int cmm_bg = 0x7f050030;
    public static int cmm_surface = 0x7f050031;
    public static int cmm_accent = 0x7f05002f;
    public static int ic_launcher_background = 0x7f050062;

    private color() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_foreground = 0x7f0d0001;
    public static int ic_launcher_round = 0x7f0d0002;

    private mipmap() {}
  }

  public static final class style {
    public static int Theme_FendeDex = 0x7f1002ab;

    private style() {}
  }
}
