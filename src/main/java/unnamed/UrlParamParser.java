package unnamed;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A link's query parameters, each name with its decoded values in order; null for a link that has
 * no query or cannot be read.
 */
public final class UrlParamParser {

    private UrlParamParser() {
    }

    public static Map<String, List<String>> parseParams(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            Uri uri = Uri.parse(url);
            if (!uri.isHierarchical() || uri.getQuery() == null) {
                return null;
            }
            Map<String, List<String>> params = new LinkedHashMap<>();
            for (String name : uri.getQueryParameterNames()) {
                params.put(name, new ArrayList<>(uri.getQueryParameters(name)));
            }
            return params;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
