package com.gartavex.gartavex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.gartavex.gartavex";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 258;
  public static final String VERSION_NAME = "3.10.4";
  // Fields from build type: release
  public static final String BUILD_TIME = "2024-10-30 at 16:08:16Z";
}
