// Stand-in for ANet's request (anet.channel.request.Request): its URL, host and headers.
package anet.channel.request;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class Request {
    private final String url;
    private final Map<String, String> headers;

    public Request(String url, Map<String, String> headers) {
        this.url = url;
        this.headers = headers == null ? new HashMap<>() : new HashMap<>(headers);
    }

    public String getUrlString() {
        return url;
    }

    public String getHost() {
        return url == null ? null : Uri.parse(url).getHost();
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
