/*
 * Reads pre-pages from a schema's query string, where each parameter named prepage plus an integer
 * holds a URL to open before the target, keyed by that integer. traversePrePage visits them
 * highest index first and reports each URL with its host. markPreJumped appends preJumped=1, so a
 * schema that has already been handled yields no pre-pages when it is parsed again.
 */
package android.nirvana.core.bus.route;

import android.net.Uri;
import android.text.TextUtils;

import androidx.collection.SparseArrayCompat;

import java.util.Set;

import unnamed.RouteBusLog;

public class  PrePageSchemaParser  implements ISchemaParser {

    public static final String PRE_JUMPED = "preJumped";
    public final String schema;

    public PrePageSchemaParser(String schema) {
        this.schema = schema;
    }

    public static String markPreJumped(String schema) {
        try {
            Uri uri = Uri.parse(schema).buildUpon()
                    .appendQueryParameter(PRE_JUMPED, "1")
                    .build();
            return uri.toString();
        } catch (Exception e) {
        }
        return schema;
    }

    public static ISchemaParser forSchema(String schema) {
        return new PrePageSchemaParser(schema);
    }

    public String extractHost(String schema) {
        try {
            return Uri.parse(schema).getHost();
        } catch (Exception e) {
            RouteBusLog.logException(new RouteException("cannot parse schema: " + schema, e));
            return null;
        }
    }

    /**
     * Strips every "prepage" and parses the rest, so "prepage3" gives 3, while "prepage" alone or
     * "prepageX" gives Integer.MIN_VALUE, which callers treat as no index.
     */
    public final int parsePageIndex(String pageKey) {
        int index;
        try {
            index = Integer.parseInt(pageKey.replace("prepage", ""));
        } catch (NumberFormatException e) {
            return Integer.MIN_VALUE;
        }
        return index;
    }

    @Override
    public SparseArrayCompat<String> parsePrePage() {
        if (TextUtils.isEmpty(schema)) {
            return null;
        }
        Uri uri = Uri.parse(schema);
        Set<String> querys = uri.getQueryParameterNames();
        if (querys == null || querys.isEmpty()) {
            return null;
        }

        // A marked schema has had its pre-pages opened already, so it yields none.
        if (querys.contains(PRE_JUMPED)) {
            return null;
        }

        SparseArrayCompat<String> result = new SparseArrayCompat<>();
        for (String query : querys) {
            if (TextUtils.isEmpty(query) || !query.startsWith("prepage")) {
                continue;
            }
            int index = parsePageIndex(query);
            if (index == Integer.MIN_VALUE) {
                continue;
            }
            String url = uri.getQueryParameter(query);
            if (TextUtils.isEmpty(url)) {
                continue;
            }
            // Names that parse to the same index, such as "prepage1" and "prepage01", overwrite
            // each other, and the later one in iteration wins.
            result.put(index, url);
        }
        return result;
    }

    @Override
    public boolean traversePrePage(OnPrePageTraverse callback) {
        if (callback == null) {
            return false;
        }
        SparseArrayCompat<String> prePages = parsePrePage();
        if (prePages == null || prePages.size() <= 0) {
            return false;
        }
        // SparseArrayCompat keeps keys sorted ascending, so walking down from the end visits
        // prepage3 before prepage1.
        int length = prePages.size();
        //注意：多个PrePage需要从尾部开始遍历
        for (int i = length - 1; i >= 0; i--) {
            String url = prePages.valueAt(i);
            if (TextUtils.isEmpty(url)) {
                continue;
            }
            String host = this.extractHost(url);
            if (TextUtils.isEmpty(host)) {
                continue;
            }
            callback.onPrePage(url, host);
        }
        // True once any pre-page was parsed, even if every entry was skipped or the callback
        // opened nothing.
        return true;
    }

}
