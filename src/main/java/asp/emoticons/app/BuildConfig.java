package asp.emoticons.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "asp.emoticons.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "api_21_PLAY";
  public static final int VERSION_CODE = 21000331;
  public static final String VERSION_NAME = "3.3.1.21";
}
