package ru.syritix.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.syritix.app";
  public static final String BUILD_TYPE = "release";
  public static final String UPDATE_BASE_URL = "https://updates.vendor.example/labinfo-mobile";
  public static final String UPDATE_PRODUCT = "labinfo-mobile";
  public static final String UPDATE_CHANNEL = "stable";
  public static final int VERSION_CODE = 25;
  public static final String VERSION_NAME = "1.0.0";
}
