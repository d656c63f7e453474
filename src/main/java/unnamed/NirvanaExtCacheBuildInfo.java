/*
 * Build metadata for the cache extension library kept as constants: an id, channel, variant,
 * version and commit, with DEBUG set to false.
 */
package unnamed;

public final class NirvanaExtCacheBuildInfo {
	public static final boolean DEBUG = false;
	public static final String LIBRARY_ID = "android.nirvana.ext.cache";
	public static final String BUILD_CHANNEL = "release";
	public static final String BUILD_TIME = "2024-01-13 14:04:12:435";
	public static final String BUILD_VARIANT = "develop";
	public static final String CHANNEL_NAME = "wirelessread";
	public static final String VERSION_CODE = "34621284";
	public static final String COMMIT_ID = "7c2e40c";
	public static final String VERSION_NAME = "4.1.1.2";
}
