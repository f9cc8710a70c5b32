package global.nature.remo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "global.nature.remo";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4301;
  public static final String VERSION_NAME = "43.0.1";
  public static final String API_ENDPOINT = "https://app-api.vendor.example";
  public static final String WS_ENDPOINT = "wss://app-stream.vendor.example/2/stream";
  public static final String PUBLIC_GOOGLE_API_KEY = "GOOGLE_API_KEY_PLACEHOLDER";
  public static final String PUBLIC_APPLE_API_KEY = "APPLE_API_KEY_PLACEHOLDER";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
}
