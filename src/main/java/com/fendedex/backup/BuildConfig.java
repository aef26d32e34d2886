package com.fendedex.backup;

public final class BuildConfig {
  public static final boolean DEBUG        = false;
  public static final String  BUILD_TYPE   = "release";
  public static final String  VERSION_NAME = "0.2.1";
  public static final int     VERSION_CODE = 3;
  public static final String  APPLICATION_ID = "com.fendedex.backup";

  public static final String  SERVER_BASE_URL = "https://backup-server.example";
}
