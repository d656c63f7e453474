// Stand-in for the network SDK's transport, over HttpURLConnection. Only hosts on this machine are
// reached: any other host is answered with status -1, unsent. A failed connection is retried as
// often as the request allows, then answered with status -2 and the error.
package anetwork.channel.http;

import android.net.Uri;
import android.os.RemoteException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import anetwork.channel.Network;
import anetwork.channel.Request;
import anetwork.channel.Response;
import anetwork.channel.aidl.Connection;
import anetwork.channel.aidl.ParcelableInputStream;

public class HttpUrlConnectionNetwork implements Network {
    public static final int STATUS_NOT_ON_THIS_MACHINE = -1;
    public static final int STATUS_IO_ERROR = -2;

    /**
     * The context argument is never read here, and the request's charset and cookie setting are
     * not applied to the connection, whereas the network SDK uses both when it sends a request.
     */
    @Override
    public Response syncSend(Request request, Object context) {
        StreamConnection connection = open(request);
        byte[] body = null;
        Throwable error = connection.error;
        if (connection.stream != null) {
            try (InputStream in = connection.stream) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                body = out.toByteArray();
            } catch (IOException e) {
                error = e;
            }
        }
        final byte[] data = body;
        final Throwable failure = error;
        final int status = failure != null && connection.status >= 0 && data == null ? STATUS_IO_ERROR : connection.status;
        return new Response() {
            public int getStatusCode() { return status; }
            public String getDesc() { return connection.desc; }
            public byte[] getBytedata() { return data; }
            public Map<String, List<String>> getConnHeadFields() { return connection.headers; }
            public Throwable getError() { return failure; }
        };
    }

    @Override
    public Connection getConnection(Request request, Object context) {
        return open(request);
    }

    private static StreamConnection open(Request request) {
        StreamConnection result = new StreamConnection();
        String host = Uri.parse(request.getUrlString()).getHost();
        if (!NetworkSdkSetting.isHostOnThisMachine(host)) {
            result.status = STATUS_NOT_ON_THIS_MACHINE;
            result.desc = "host is not on this machine: " + host;
            return result;
        }
        for (int attempt = 0; attempt <= Math.max(0, request.getRetryTime()); attempt++) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrlString()).openConnection();
                connection.setRequestMethod(request.getMethod() == null ? "GET" : request.getMethod().toUpperCase());
                connection.setInstanceFollowRedirects(request.getFollowRedirects());
                if (request.getConnectTimeout() > 0) {
                    connection.setConnectTimeout(request.getConnectTimeout());
                }
                if (request.getReadTimeout() > 0) {
                    connection.setReadTimeout(request.getReadTimeout());
                }
                for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                result.status = connection.getResponseCode();
                result.desc = connection.getResponseMessage();
                result.headers = connection.getHeaderFields();
                result.length = connection.getContentLength();
                result.stream = result.status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                result.error = null;
                return result;
            } catch (IOException e) {
                result.status = STATUS_IO_ERROR;
                result.desc = String.valueOf(e.getMessage());
                result.error = e;
            }
        }
        return result;
    }

    private static final class StreamConnection implements Connection, ParcelableInputStream {
        int status;
        String desc;
        Map<String, List<String>> headers = Collections.emptyMap();
        int length = -1;
        InputStream stream;
        Throwable error;

        @Override public int getStatusCode() { return status; }
        @Override public String getDesc() { return desc; }
        @Override public Map<String, List<String>> getConnHeadFields() { return headers; }
        @Override public ParcelableInputStream getInputStream() { return stream == null ? null : this; }

        @Override
        public void cancel() {
            close();
        }

        @Override
        public int read(byte[] buffer) throws RemoteException {
            try {
                return stream.read(buffer);
            } catch (IOException e) {
                throw new RemoteException(e.getMessage());
            }
        }

        @Override
        public int available() throws RemoteException {
            try {
                return stream.available();
            } catch (IOException e) {
                throw new RemoteException(e.getMessage());
            }
        }

        @Override
        public int length() {
            return Math.max(0, length);
        }

        @Override
        public void close() {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ignored) {
            }
        }
    }
}
