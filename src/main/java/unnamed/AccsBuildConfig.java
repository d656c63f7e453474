/*
 * Compile-time constants describing how this library was built; because DEBUG is a false constant,
 * code guarded by if (DEBUG) is dropped at compile time.
 */
package unnamed;

public final class AccsBuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "android.alibaba.support.accs";
  public static final String BUILD_TYPE = "release";
  public static final String BUILD_TIME = "2024-12-26 09:53:07:428";
  public static final String BRANCH = "feature/accio_accs";
  public static final String FLAVOR = "wirelessread";
  public static final String VERSION_CODE = "102085307";
  public static final String COMMIT_ID = "6cf2a29";
  public static final String VERSION_NAME = "4.1.3.0";
}
