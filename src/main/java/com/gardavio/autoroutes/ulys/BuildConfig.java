package com.gardavio.autoroutes.ulys;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sii.asf";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1109561;
  public static final String VERSION_NAME = "22.12.1";
  public static final String ANDROID_PACKAGE_NAME = "com.sii.asf";
  public static final String APPLICATION_NAME = "Ulys";
  public static final boolean ENABLE_DEBUG_MENU = false;
  public static final String MAPBOX_DOWNLOADS_TOKEN = "MAPBOX_DOWNLOADS_TOKEN_PLACEHOLDER";
  public static final String MAPBOX_TOKEN = "MAPBOX_TOKEN_PLACEHOLDER";
  public static final boolean PRODUCTION = true;
  public static final boolean ENABLE_TRACKING = true;
}
