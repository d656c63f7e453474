/*
 * Compile-time constants for a release, non-debug build of the relinker library.
 */
package unnamed;

public final class RelinkerBuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.getkeepsafe.relinker";
  public static final String BUILD_TYPE = "release";
}
