/*
 * Sends a request over HttpURLConnection in one of two ways. executeRequest reads the whole body
 * into memory, unzipping gzip, and closes the connection; executeRequestAsStream hands back the
 * open input stream with the announced length. Both refuse a non-empty file map first, open the
 * connection through HttpConnectionManager with the URL's host, and turn any IOException into
 * ServerStatusException with ERROR_IO. The remaining overrides describe the channel: it accepts
 * http and https URLs, offers no downgrade channel and always reports itself available.
 */
package com.alibaba.intl.android.network.channel;

import android.net.Uri;

import com.alibaba.intl.android.network.core.Response;
import com.alibaba.intl.android.network.exception.ServerStatusException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * The request channel over HttpURLConnection, for http and https URLs. A non-2xx answer throws
 * ServerStatusException with the body as message; a failed connection throws it with ERROR_IO.
 * File parts are not sent by this channel.
 */
public class HttpRequestChannel extends AbsRequestChannel {

    @Override
    public Response executeRequest(String fullUrl, String requestMethod, Map<String, String> parameters,
                                   Map<String, String> headers, Map<String, File> files) throws ServerStatusException {
        // This check runs before any connection is opened, so a request with files fails without
        // touching the network.
        rejectFiles(files);
        HttpURLConnection connection = null;
        try {
            connection = HttpConnectionManager.openConnection(fullUrl, requestMethod, headers, parameters, host(fullUrl));
            int statusCode = connection.getResponseCode();
            // An error status carries its body on the error stream, which can be null, for example
            // for an error answer with no body.
            InputStream in = isSuccessResponseCode(statusCode) ? connection.getInputStream() : connection.getErrorStream();
            if (in != null && "gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                in = new GZIPInputStream(in);
            }
            // A missing stream becomes an empty body, so a non-2xx status with no body still
            // throws, with an empty message.
            byte[] body = in == null ? new byte[0] : readAll(in);
            if (!isSuccessResponseCode(statusCode)) {
                throw new ServerStatusException(statusCode, new String(body, "UTF-8"));
            }
            return new Response(statusCode, body);
        } catch (IOException e) {
            // String.valueOf turns a null exception message into the text "null" rather than
            // passing null on.
            throw new ServerStatusException(ServerStatusException.ERROR_IO, String.valueOf(e.getMessage()), e);
        } finally {
            if (connection != null) {
                // This runs only after the body has been read fully into memory, so the returned
                // Response holds no live connection.
                connection.disconnect();
            }
        }
    }

    /**
     * The stream stays open for the caller, who closes it when done.
     */
    @Override
    public Response executeRequestAsStream(String fullUrl, String requestMethod, Map<String, String> parameters,
                                           Map<String, String> headers, Map<String, File> files) throws ServerStatusException {
        rejectFiles(files);
        HttpURLConnection connection = null;
        try {
            connection = HttpConnectionManager.openConnectionForStream(fullUrl, requestMethod, headers, parameters, host(fullUrl));
            int statusCode = connection.getResponseCode();
            // On an error status the error body is read and the connection closed here, since no
            // stream goes back to the caller.
            if (!isSuccessResponseCode(statusCode)) {
                InputStream error = connection.getErrorStream();
                String body = error == null ? "" : new String(readAll(error), "UTF-8");
                connection.disconnect();
                throw new ServerStatusException(statusCode, body);
            }
            // On success the connection is left open and closing the returned stream is the
            // caller's job; getContentLengthLong gives -1 when the server announced no length.
            return new Response(statusCode, connection.getInputStream(), connection.getContentLengthLong());
        } catch (IOException e) {
            // The connection is still null when openConnectionForStream itself threw.
            if (connection != null) {
                connection.disconnect();
            }
            throw new ServerStatusException(ServerStatusException.ERROR_IO, String.valueOf(e.getMessage()), e);
        }
    }

    @Override
    public String getChannelName() {
        return "http";
    }

    @Override
    public boolean isSupportUrl(String url) {
        // A null URL gives a null scheme and so false, without calling Uri.parse on null.
        String scheme = url == null ? null : Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    @Override
    public AbsRequestChannel getDowngradeChannel(String url) {
        // Null means there is no fallback channel for any URL.
        return null;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isSupportDownloadStream() {
        return true;
    }

    private static void rejectFiles(Map<String, File> files) throws ServerStatusException {
        if (files != null && !files.isEmpty()) {
            throw new ServerStatusException(ServerStatusException.ERROR_IO, "file parts are not sent over the http channel");
        }
    }

    private static String host(String url) {
        return Uri.parse(url).getHost();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // Try-with-resources closes the stream that was passed in, even when a read fails, so
        // callers do not close it themselves.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies up to 8192 bytes per read until read returns -1 at the end of the stream.
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
