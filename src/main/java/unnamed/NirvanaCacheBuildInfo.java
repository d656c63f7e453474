/*
 * Holds fixed build constants for the cache module as static final fields: identifying strings, a
 * DEBUG flag fixed at false, and develop and release tag strings.
 */
package unnamed;

public final class NirvanaCacheBuildInfo {
    public static final String MODULE_NAME = "android.nirvana.core.cache";
    public static final String CHANNEL = "wirelessread";
    public static final String VERSION_NAME = "4.1.1.2";
    public static final String COMMIT_ID = "a615667";
    public static final String BUILD_ID = "34623719";
    public static final String BUILD_TIME = "2024-01-13 21:53:44:485";

    public static final boolean DEBUG = false;
    public static final String DEVELOP_TAG = "develop";
    public static final String RELEASE_TAG = "release";
}
