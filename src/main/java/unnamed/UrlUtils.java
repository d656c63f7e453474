package unnamed;

import java.net.URLDecoder;

/**
 * URL text helpers.
 */
public class UrlUtils {

    /**
     * URL-decodes (UTF-8) the text; text that is not valid URL encoding comes back unchanged.
     */
    public static String decode(String url) {
        if (url == null) {
            return null;
        }
        try {
            return URLDecoder.decode(url, "UTF-8");
        } catch (Exception e) {
            return url;
        }
    }
}
