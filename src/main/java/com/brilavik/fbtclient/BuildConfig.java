package com.brilavik.fbtclient;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.brilavik.fbtclient";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "5.1.0";
  public static final int VERSION_CODE = 7524;
  public static final long _BUILDINFO_TIMESTAMP = 1655199504602L;
}
