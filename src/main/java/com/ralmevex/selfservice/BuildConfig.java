package com.ralmevex.selfservice;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralmevex.selfservice";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "api26";
  public static final int VERSION_CODE = 35;
  public static final String VERSION_NAME = "3.5";
}
