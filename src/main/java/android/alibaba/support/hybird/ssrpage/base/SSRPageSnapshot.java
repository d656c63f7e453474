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
    private final String responseBody;
    private final String url;

    public SSRPageSnapshot(Map<String, List<String>> responseHeaders, String responseBody, String url) {
        this.responseHeaders = responseHeaders == null ? new LinkedHashMap<>() : responseHeaders;
        this.responseBody = responseBody;
        this.url = url;
    }

    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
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
