package unnamed;

import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * URL helpers for pop parameters.
 */
public class BundleUtils {
    /**
     * Appends each query parameter (its value as text) to the url; an empty url or no parameters leaves it as is.
     */
    public static String buildUrl(String url, JSONObject queryParams) {
        if (TextUtils.isEmpty(url) || queryParams == null || queryParams.isEmpty()) {
            return url;
        }
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, Object> e : queryParams.entrySet()) {
            builder.appendQueryParameter(e.getKey(), e.getValue() == null ? "" : String.valueOf(e.getValue()));
        }
        return builder.build().toString();
    }
}
