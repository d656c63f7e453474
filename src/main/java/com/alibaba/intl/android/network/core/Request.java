package com.alibaba.intl.android.network.core;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * A plain HTTP request for a request channel: URL, method, parameters, headers and files.
 */
public class Request {
    private final String url;
    private final String method;
    private final Map<String, String> parameters = new HashMap<>();
    private Map<String, String> headers = new HashMap<>();
    private Map<String, File> files;
    private int retryCount;

    public Request(String url, String method) {
        this.url = url;
        this.method = method;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Takes the caller's map itself, so later addHeader calls write into it.
     */
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers != null ? headers : new HashMap<>();
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public Map<String, File> getFiles() {
        return files;
    }

    /**
     * Marks the request as sent again after a failure, the n-th time.
     */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public boolean isRetryRequest() {
        return retryCount > 0;
    }

    /**
     * Tells the server which attempt this is, through the "x-retry-count" header.
     */
    public void handleRequestRetry() {
        headers.put("x-retry-count", String.valueOf(retryCount));
    }
}
