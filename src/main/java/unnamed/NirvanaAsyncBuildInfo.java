/*
 * Fixed build metadata for one module as public static final constants; because they are
 * compile-time constants, classes that read them get the values inlined when compiled.
 */
package unnamed;

public final class NirvanaAsyncBuildInfo {
    public static final String modulePackage = "android.nirvana.core.async";
    public static final boolean isDebug = false;
    public static final String buildTime = "2025-05-23 23:19:45:819";
    public static final String buildType = "release";
    public static final String buildBranch = "develop";
    public static final String buildFlavor = "wirelessread";
    public static final String buildNumber = "102604403";
    public static final String commitHash = "d7aeb83";
    public static final String versionName = "4.1.2.1";
}
