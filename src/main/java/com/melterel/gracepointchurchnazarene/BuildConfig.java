package com.melterel.gracepointchurchnazarene;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.melterel.gracepointchurchnazarene";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "armv7";
  public static final int VERSION_CODE = 2041102;
  public static final String VERSION_NAME = "2.4.11+97f476";
}
