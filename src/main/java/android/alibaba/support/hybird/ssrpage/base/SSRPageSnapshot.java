package android.alibaba.support.hybird.ssrpage.base;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A stored server-rendered page: the response headers and body fetched for a url. It is kept in
 * the snapshot cache as the JSON string toJsonString() makes and read back with from().
 */
public class SSRPageSnapshot {

    private final Map<String, List<String>> responseHeaders;
    private String responseBody;
    private final String url;

    public SSRPageSnapshot(Map<String, List<String>> responseHeaders, String responseBody, String url) {
        this.responseHeaders = responseHeaders == null ? new LinkedHashMap<>() : responseHeaders;
        this.responseBody = responseBody;
        this.url = url;
    }

    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }

    /** The page version the server sent with the page (header "page-version"); null when absent. */
    public String getHeadPageVersion() {
        return header("page-version");
    }

    /** Until when (ms) that page version stays valid (header "page-version-timestamp"); 0 when absent. */
    public long getHeadPageVersionTimestamp() {
        String value = header("page-version-timestamp");
        try {
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Marks the stored page as a snapshot for its own scripts: a script setting
     * window.__SSR_SNAPSHOT__ goes in right after the body tag (at the start when there is none).
     */
    public void injectSnapshotJsIntoBody() {
        if (responseBody == null) {
            return;
        }
        String script = "<script>window.__SSR_SNAPSHOT__=true;</script>";
        int body = responseBody.toLowerCase(java.util.Locale.ENGLISH).indexOf("<body");
        int end = body < 0 ? -1 : responseBody.indexOf('>', body);
        responseBody = end < 0 ? script + responseBody : responseBody.substring(0, end + 1) + script + responseBody.substring(end + 1);
    }

    private String header(String name) {
        for (Map.Entry<String, List<String>> e : responseHeaders.entrySet()) {
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && e.getValue() != null && !e.getValue().isEmpty()) {
                return e.getValue().get(0);
            }
        }
        return null;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public String toJsonString() throws JSONException {
        JSONObject headers = new JSONObject();
        for (Map.Entry<String, List<String>> e : responseHeaders.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) {
                headers.put(e.getKey(), new JSONArray(e.getValue()));
            }
        }
        return new JSONObject().put("headers", headers).put("body", responseBody).put("url", url).toString();
    }

    /** Null for a null or unreadable string. */
    public static SSRPageSnapshot from(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(json);
            Map<String, List<String>> headers = new LinkedHashMap<>();
            JSONObject h = o.optJSONObject("headers");
            if (h != null) {
                for (Iterator<String> keys = h.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    JSONArray values = h.getJSONArray(key);
                    List<String> list = new ArrayList<>();
                    for (int i = 0; i < values.length(); i++) {
                        list.add(values.getString(i));
                    }
                    headers.put(key, list);
                }
            }
            return new SSRPageSnapshot(headers, o.has("body") ? o.getString("body") : null, o.optString("url", null));
        } catch (JSONException e) {
            return null;
        }
    }
}
