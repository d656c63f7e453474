/*
 * Build metadata held as compile-time constants, such as a debug flag, build type, flavor, source
 * identifiers and package name; Java copies such constants into each class that reads them.
 */
package unnamed;

public final class HermesBaseBuildConfig {

    public static final boolean DEBUG = false;
    public static final String APP_ID = "103765918";
    public static final String BUILD_TYPE = "release";
    public static final String BUILD_TIME = "2026-05-14 15:31:00:024";
    public static final String BRANCH = "develop";
    public static final String COMMIT_ID = "599b554";
    public static final String VERSION_NAME = "1.0.0.2";
    public static final String FLAVOR = "wirelessread";
    public static final String PACKAGE_NAME = "android.alibaba.hermesbase.base";
}
