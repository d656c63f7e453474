package unnamed;

import android.net.Uri;
import android.text.TextUtils;

/** Parses a url the way the network layer takes it for its sessions. */
public class UrlUtils2 {

    /** The url, or null when it is not an http(s) url with a host. */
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
