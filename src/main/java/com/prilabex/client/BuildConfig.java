package com.prilabex.client;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.prilabex.client";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 22;
  public static final String VERSION_NAME = "2.2";
  // Fields from build type: release
  public static final String APP_FOLDER = "CrowPlayer";
  public static final String UPDATE_FOLDER = "Update";
  public static final String REPO_RAW_URL = "http://updates.example/update";
  public static final String REPO_RELEASE_FOLDER = "/release";
  public static final String REPO_BUILD_CONFIG_URL = "/build_plugin.php";
  public static final String BUILD_MAIN_APP_NAME = "CrowPlayer";
}
