package com.fenbedor.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.securenetmonitoring.protectamerica";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pamobile";
  public static final int VERSION_CODE = 1900466;
  public static final String VERSION_NAME = "4.6.5";
}
