package com.britevia.app;

/** Build-time configuration. */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.britevia.app";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "1.0.7";
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String FIREBASE_PROJECT_ID = "rideshare-real-profit";
  public static final String FIREBASE_APP_ID = "YOUR_FIREBASE_APP_ID";
  public static final String FIREBASE_API_KEY = "YOUR_FIREBASE_API_KEY";
  public static final String HERE_API_KEY = "";
}
