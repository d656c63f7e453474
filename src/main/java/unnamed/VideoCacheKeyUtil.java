package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * The cache key of a video URL: the MD5 of the URL without its query, so the same file under
 * different query strings shares one key.
 */
public class VideoCacheKeyUtil {

    public static String generateCacheKey(String videoUrl) {
        if (videoUrl == null) {
            return null;
        }
        int query = videoUrl.indexOf('?');
        return md5(query >= 0 ? videoUrl.substring(0, query) : videoUrl);
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return Integer.toHexString(text.hashCode());
        }
    }
}
