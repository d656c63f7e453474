package unnamed;

/**
 * The reuse key of a player for a video URL: the URL's cache key (its query dropped).
 */
public class VideoUrlKeyUtil {

    public static String generateKey(String videoUrl) {
        return VideoCacheKeyUtil.generateCacheKey(videoUrl);
    }
}
