package com.quamerex.mobile;

public final class R {
  private R() {}
  public static final class drawable { private drawable() {} public static int ic_launcher = 2130771968; }
  public static final class mipmap { private mipmap() {} public static int ic_launcher_logo = 2130837504; }
  public static final class style { private style() {} public static int QuameRexTheme = 2130903040; }
  public static final class xml { private xml() {} public static int data_extraction_rules = 2130968576; }
}
