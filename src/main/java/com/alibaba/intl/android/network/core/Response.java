package com.alibaba.intl.android.network.core;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A plain HTTP answer: status and either the whole body or an open stream of it.
 */
public class Response {
    private final int statusCode;
    private final byte[] body;
    private final InputStream stream;
    private final long contentLength;

    public Response(int statusCode, byte[] body) {
        this.statusCode = statusCode;
        this.body = body;
        this.stream = null;
        this.contentLength = body.length;
    }

    public Response(int statusCode, InputStream stream, long contentLength) {
        this.statusCode = statusCode;
        this.body = null;
        this.stream = stream;
        this.contentLength = contentLength;
    }

    public int getStatusCode() {
        return statusCode;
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
