package android.alibaba.support.hybird.ssrpage.base;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Which page URLs a server-rendered page index covers: the URL's host must be one of "host", its
 * path one of "path", and every "name=value" of "query" must be in its query (an empty list allows
 * any).
 */
public class SSRPageUrlMatch {

    public static class Components {
        public List<String> host = new ArrayList<>();
        public List<String> path = new ArrayList<>();
        public List<String> query = new ArrayList<>();
    }

    public Components components = new Components();

    public boolean matches(String url) {
        if (TextUtils.isEmpty(url) || components == null) {
            return false;
        }
        Uri uri;
        try {
            uri = Uri.parse(url);
        } catch (Exception e) {
            return false;
        }
        if (!isEmpty(components.host) && !components.host.contains(uri.getHost())) {
            return false;
        }
        if (!isEmpty(components.path) && !components.path.contains(uri.getPath())) {
            return false;
        }
        if (!isEmpty(components.query)) {
            for (String item : components.query) {
                int eq = item.indexOf('=');
                String name = eq < 0 ? item : item.substring(0, eq);
                String value = eq < 0 ? null : item.substring(eq + 1);
                String actual = uri.getQueryParameter(name);
                if (actual == null || (value != null && !value.equals(actual))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The same for equal rules: hosts, paths and query items joined. */
    public String getId() {
        if (components == null) {
            return "";
        }
        return TextUtils.join(",", components.host) + "|" + TextUtils.join(",", components.path) + "|"
                + TextUtils.join(",", components.query);
    }

    private static boolean isEmpty(List<String> list) {
        return list == null || list.isEmpty();
    }
}
