package com.alibaba.intl.android.tc;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String BUILD_TIME = "2026-11-09 18:24:00:180";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String GIT_BRANCH = "master";
  public static final String GIT_USER = "build-bot";
  public static final String LIBRARY_PACKAGE_NAME = "com.alibaba.intl.android.tc";
  public static final String MUPP_BUILD_ID = "104150843";
  public static final String SHORT_COMMITID = "a03e3ea";
  public static final String VERSION_NAME = "1.0.53";
}
