package com.alibaba.android.intl.hybrid;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {

  public static final String LIBRARY_PACKAGE_NAME = "com.alibaba.android.intl.hybrid";

  public static final boolean DEBUG = Boolean.parseBoolean("false");

  public static final String VERSION_NAME = "4.1.4.87";

  public static final String BUILD_TIME = "2026-07-16 18:11:10:251";

  public static final String SHORT_COMMITID = "08df74d";

  public static final String MUPP_BUILD_ID = "103914710";

  public static final String GIT_USER = "build-user";

  public static final String GIT_BRANCH = "develop";

  public static final String BUILD_TYPE = "release";

}
