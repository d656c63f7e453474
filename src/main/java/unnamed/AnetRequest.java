/*
 * Holds the settings of one network SDK request as plain mutable fields behind the Request
 * interface. The caller sets them, and the SDK reads them back through the getters; nothing here
 * checks or normalizes a value.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

import anetwork.channel.Request;

/**
 * A network SDK request for one URL: GET, UTF-8, no retry and the platform's timeouts until set.
 */
public class AnetRequest implements Request {
    private final String url;
    private String bizId;
    private String method = "GET";
    private String charset = "UTF-8";
    private int retryTime;
    private int connectTimeout;
    private int readTimeout;
    private boolean followRedirects = true;
    private boolean cookieEnabled = true;
    /**
     * LinkedHashMap keeps headers in the order they were added. Adding a name again replaces its
     * value in place rather than sending it twice, and names are case-sensitive, so "Accept" and
     * "accept" stay as two entries.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();

    public AnetRequest(String url) {
        // The URL is fixed at construction, and getUrlString returns it unchanged.
        this.url = url;
    }

    @Override
    public String getUrlString() {
        return url;
    }

    @Override
    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public void setMethod(String method) {
        // Any string is taken as the method, with no check on its case or value.
        this.method = method;
    }

    @Override
    public String getCharset() {
        return charset;
    }

    @Override
    public void setCharset(String charset) {
        this.charset = charset;
    }

    @Override
    public int getRetryTime() {
        return retryTime;
    }

    @Override
    public void setRetryTime(int retryTime) {
        this.retryTime = retryTime;
    }

    @Override
    public int getConnectTimeout() {
        return connectTimeout;
    }

    @Override
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    @Override
    public int getReadTimeout() {
        return readTimeout;
    }

    @Override
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    @Override
    public boolean getFollowRedirects() {
        return followRedirects;
    }

    @Override
    public void setFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
    }

    @Override
    public void setCookieEnabled(boolean cookieEnabled) {
        this.cookieEnabled = cookieEnabled;
    }

    @Override
    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    @Override
    public Map<String, String> getHeaders() {
        // Returns the live map, not a copy, so changes the caller makes to it reach this request.
        return headers;
    }
}
