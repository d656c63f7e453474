package com.alibaba.android.intl.dp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.alibaba.android.intl.dp";
  public static final String BUILD_TYPE = "release";
  public static final String MUPP_BUILD_ID = "104035251";
  public static final String GIT_USER = "ci-builder";
  public static final String GIT_BRANCH = "develop";
  public static final String SHORT_COMMITID = "cfa1776";
  public static final String VERSION_NAME = "1.1.1.20";
  public static final String BUILD_TIME = "2026-09-09 14:06:28:055";
}
