/*
 * Holds compile-time constants that describe this build: application id, project, build
 * identifiers, environment, build type, version, revision and time, plus a debug flag.
 */
package unnamed;

/**
 * Define some basic info about the build
 *
 */
public final class BuildInfo {
  /**
   * Each field is a static final literal, so the compiler inlines its value into every class that
   * reads it.
   */
  public static final String APP_ID = "android.alibaba.ab";

  public static final String PROJECT_NAME = "wirelessread";
  public static final String BUILD_ID = "34622896";
  public static final String ENV_NAME = "develop";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "4.1.1.1";
  public static final String REVISION = "f649e4d";
  public static final String BUILD_TIME = "2024-01-13 18:13:27:245";
  public static final boolean DEBUG = false;
}
