package app.syralix;

public final class BuildConfig {
    public static final String LICENSE_PUB = "MFkwEwKCSiGXcw4BATXLMfJShm1DOViSJoTEdBRWQnUydh877NpJaaq7xDJ3WnXRdF41hT2xy7lPKk8zEYS0hHZOTP+O2V4Bxf+UfVAHGttcsD45BHW+Av3IRQ==";
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.syralix";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tv";
  public static final int VERSION_CODE = 27;
  public static final String VERSION_NAME = "2.2.4";
  public static final long LICENSE_DAY_MS = 86400000;
  public static final boolean PHONE = false;
  public static final boolean PUBLIC = true;
  public static final boolean WEB_DEBUG = false;
}
