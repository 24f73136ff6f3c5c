package com.application.yongbao;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.application.yongbao.jb";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "jb";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "1.15";

  public static final String API_SERVER_1 = "${api.server.1}";
  public static final String API_SERVER_2 = "${api.server.2}";
  public static final String LICENSE_CODE = "YOUR_LICENSE_CODE";
}
