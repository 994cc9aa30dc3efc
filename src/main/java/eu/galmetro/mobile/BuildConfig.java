package eu.galmetro.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "eu.galmetro.mobile";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 203010;
  public static final String VERSION_NAME = "2.3.1";
}
