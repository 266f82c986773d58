package com.telrizo.sdk;

public final class BuildConfig {
  public static final String LIBRARY_PACKAGE_NAME = "com.telrizo.sdk";

  public static final String BUILD_TYPE = "release";

  public static final String SDK_VERSION = "1.0.0";

  public static final boolean DEBUG = false;
}
