/*
 * Constant build flags for the Lottie library: a release build with debugging off.
 */
package unnamed;

public final class LottieBuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String LIBRARY_PACKAGE = "com.airbnb.lottie";
}
