package com.alibaba.intl.android.network.core;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * A plain HTTP answer: status, headers and either the whole body or an open stream of it.
 */
public class Response {
    private final int statusCode;
    private final Map<String, List<String>> headers;
    private final byte[] body;
    private final InputStream stream;
    private final long contentLength;

    public Response(int statusCode, Map<String, List<String>> headers, byte[] body) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
        this.stream = null;
        this.contentLength = body.length;
    }

    public Response(int statusCode, Map<String, List<String>> headers, InputStream stream, long contentLength) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = null;
        this.stream = stream;
        this.contentLength = contentLength;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    /**
     * The body as UTF-8 text; null for a streamed answer.
     */
    public String getBody() {
        return body == null ? null : new String(body, StandardCharsets.UTF_8);
    }

    /**
     * The byte count the server announced, -1 when it did not.
     */
    public long getContenteLength() {
        return contentLength;
    }

    public InputStream getStream() {
        return stream != null ? stream : new ByteArrayInputStream(body);
    }
}
