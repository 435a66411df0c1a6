package com.quamerex.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.quamerex.pilot.mobile";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "0.7.4-preview";
  public static final String API_BASE = "${api.base}";
}
