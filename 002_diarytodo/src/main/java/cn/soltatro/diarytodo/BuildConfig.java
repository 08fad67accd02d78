package cn.soltatro.diarytodo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "cn.soltatro.diarytodo";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 24070301;
  public static final String VERSION_NAME = "3.0.1";
  public static final String BUILD_DATE = "Jul 8, 2024, 12:50:25 AM";
}
