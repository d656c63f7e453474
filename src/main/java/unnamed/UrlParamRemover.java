package unnamed;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Query helpers for page URLs: drop parameters, add a query part.
 */
public class UrlParamRemover {

    /** The URL without the named query parameters; the URL as given when it cannot be read. */
    public static String removeParams(String url, String... names) {
        if (TextUtils.isEmpty(url) || names == null || names.length == 0) {
            return url;
        }
        try {
            Uri uri = Uri.parse(url);
            if (uri.getQuery() == null) {
                return url;
            }
            Set<String> drop = new HashSet<>(Arrays.asList(names));
            Uri.Builder builder = uri.buildUpon().clearQuery();
            for (String name : uri.getQueryParameterNames()) {
                if (drop.contains(name)) {
                    continue;
                }
                for (String value : uri.getQueryParameters(name)) {
                    builder.appendQueryParameter(name, value);
                }
            }
            return builder.build().toString();
        } catch (Exception e) {
            return url;
        }
    }

    public static String removeParam(String url, String name) {
        return removeParams(url, name);
    }

    /** The URL with the query part ("a=1&b=2") added before any fragment. */
    public static String appendQuery(String url, String query) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(query)) {
            return url;
        }
        String fragment = "";
        int hash = url.indexOf('#');
        if (hash >= 0) {
            fragment = url.substring(hash);
            url = url.substring(0, hash);
        }
        String separator = url.contains("?") ? (url.endsWith("?") || url.endsWith("&") ? "" : "&") : "?";
        return url + separator + query + fragment;
    }

    /** The URL with each non-empty query part added in turn. */
    public static String appendParams(String url, String... queries) {
        String result = url;
        if (queries != null) {
            for (String query : queries) {
                result = appendQuery(result, query);
            }
        }
        return result;
    }
}
