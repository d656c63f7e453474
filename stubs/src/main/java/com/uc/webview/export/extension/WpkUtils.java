// Stand-in for the UC core's WPK statistics set-up: there is no statistics service here; the options
// and custom fields are kept.
package com.uc.webview.export.extension;

import java.util.HashMap;
import java.util.Map;

public class WpkUtils {
    private static final Map<String, Object> OPTIONS = new HashMap<>();
    private static final Map<String, String> FIELDS = new HashMap<>();

    public static synchronized void initWpk(Map<String, Object> options) {
        OPTIONS.clear();
        if (options != null) {
            OPTIONS.putAll(options);
        }
    }

    public static synchronized void setWpkCommonCustomFields(Map<String, String> fields) {
        FIELDS.clear();
        if (fields != null) {
            FIELDS.putAll(fields);
        }
    }
}
