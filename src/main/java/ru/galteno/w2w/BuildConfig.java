package ru.galteno.w2w;

public final class BuildConfig {
  public static final String APPLICATION_ID = "ru.galteno.w2w";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "5.1.10";
  // Fields from build type: debug
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
