/*
 * Starts an HTTP GET for a page as soon as it is constructed and exposes the status code, headers
 * and body of that connection. The constructor builds the request with createRequest, opens it
 * through SingleThreadContextRunner and reads the status code at once. Failures there and in later
 * calls are recorded in the public error field instead of being thrown. RemoteInputStream adapts
 * the connection's ParcelableInputStream to a plain InputStream, turning each RemoteException into
 * an IOException.
 */
package unnamed;

import android.os.RemoteException;

import anetwork.channel.Network;
import anetwork.channel.Request;
import anetwork.channel.aidl.Connection;
import anetwork.channel.aidl.ParcelableInputStream;

import com.alibaba.android.sourcingbase.SourcingBase;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SsrPageDownloader {

    public final Connection connection;
    public NetworkError error;

    public SsrPageDownloader(String targetUrl) {
        SingleThreadContextRunner runner = new SingleThreadContextRunner(SourcingBase.getInstance().getApplicationContext());
        Map<String, String> extProperties = new HashMap<>();
        // This map is passed to createRequest as headers, so the flag is sent as a request header.
        extProperties.put("REQUEST_FLAG_SSR_PAGE_PRE_DOWNLOAD", "1");
        final Request request = createRequest(targetUrl, extProperties);
        connection = runner.getConnection(request, null);
        // Negative codes become a NetworkError. If reading the code throws, getStatusCode records
        // error -4 and returns 0, which is not negative, so the -4 error is kept.
        int rcode = getStatusCode();
        if (rcode < 0) {
            error = new NetworkError(rcode, "NetworkSDK Error");
        }
    }

    public final Request createRequest(
            String url, Map<String, String> headers) {
        final Request request =
                new AnetRequest(url);
        request.setBizId("SSRPageDownloadManager");
        request.setMethod("GET");
        request.setCharset("UTF-8");
        // One retry and a 3000 ms connect timeout, with cookies and redirects enabled.
        request.setRetryTime(1);
        request.setConnectTimeout(3 * 1000);
        request.setCookieEnabled(true);
        request.setFollowRedirects(true);
        // A null or empty map adds no headers.
        if (headers != null && headers.size() > 0) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                request.addHeader(entry.getKey(), entry.getValue());
            }
        }
        return request;
    }

    public InputStream getInputStream() {
        InputStream inputStream = null;
        try {
            // Wraps whatever the connection returns; on a remote failure, error is set to -5 and
            // null is returned.
            ParcelableInputStream is = connection.getInputStream();
            inputStream = new RemoteInputStream(is);
        } catch (RemoteException e) {
            setError(-5, e);
        }
        return inputStream;
    }

    public Map<String, List<String>> getHeaderFields() {
        try {
            // Returns null on a remote failure without touching error.
            return connection.getConnHeadFields();
        } catch (RemoteException e) {
            return null;
        }
    }

    /**
     * http 响应状态码
     */
    public int getStatusCode() {
        int code = 0;
        try {
            code = connection.getStatusCode();
        } catch (RemoteException e) {
            setError(-4, e);
        }
        return code;
    }

    public void setError(int errorCode, Throwable e) {
        // A null throwable leaves the current error unchanged; otherwise the error is replaced, so
        // the last failure recorded wins.
        if (e != null) {
            this.error = new NetworkError(errorCode, e.toString());
        }
    }

    public static class RemoteInputStream extends InputStream {
        public final ParcelableInputStream remoteStream;

        public RemoteInputStream(ParcelableInputStream remoteStream) {
            this.remoteStream = remoteStream;
        }

        @Override
        public int available() throws IOException {
            try {
                return remoteStream.available();
            } catch (RemoteException e) {
                throw new IOException(e.getMessage(), e);
            }
        }

        @Override
        public void close() throws IOException {
            try {
                remoteStream.close();
            } catch (RemoteException e) {
                throw new IOException(e.getMessage(), e);
            }
        }

        @Override
        public int read() throws IOException {
            int ret;
            try {
                ret = remoteStream.readByte();
            } catch (RemoteException e) {
                throw new IOException(e.getMessage(), e);
            }
            return ret;
        }

        @Override
        public long skip(long n) throws IOException {
            try {
                return remoteStream.skip((int) n);
            } catch (RemoteException e) {
                throw new IOException(e.getMessage(), e);
            }
        }

        @Override
        public int read(byte[] b) throws IOException {
            try {
                return remoteStream.read(b);
            } catch (RemoteException e) {
                throw new IOException(e.getMessage(), e);
            }
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            try {
                return remoteStream.readBytes(b, off, len);
            } catch (RemoteException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
    }
}
