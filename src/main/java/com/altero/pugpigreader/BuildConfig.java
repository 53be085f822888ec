package com.altero.pugpigreader;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.altero.pugpigreader";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 1431598524;
  public static final String VERSION_NAME = "2.5";
  public static final String DESCRIPTION = "2.5 (3da2008)";
}
