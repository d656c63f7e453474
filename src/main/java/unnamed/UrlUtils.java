package unnamed;

import android.net.Uri;
import android.text.TextUtils;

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

    /**
     * Parses a url the way the network layer takes it for its sessions.
     * The url, or null when it is not an http(s) url with a host.
     */
    public static Uri parse(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return null;
        }
        return TextUtils.isEmpty(uri.getHost()) ? null : uri;
    }
}
