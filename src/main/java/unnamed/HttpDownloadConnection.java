/*
 * Implements DownloadConnection on top of HttpURLConnection for one DownloadRequest: the
 * constructor opens a GET connection that follows redirects, applies an optional connect timeout
 * and the request headers, and the overridden methods forward to it. Failures are reported through
 * onFailure with negative codes, -3 for opening, -4 for the response code and -5 for the body
 * stream, instead of being thrown. The failing accessor then returns null or 0, and a failed open
 * makes the constructor return right after onFailure with connection unset.
 */
package unnamed;

import com.taobao.zcache.network.DownloadRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class HttpDownloadConnection extends DownloadConnection {
    public HttpURLConnection connection;

    public HttpDownloadConnection(DownloadRequest downloadRequest) {
        try {
            this.connection = (HttpURLConnection) new URL(downloadRequest.url).openConnection();
        } catch (Exception e) {
            onFailure(-3, e);
            return;
        }
        // The timeout is in seconds and converted to milliseconds, so 15 becomes 15000 ms; zero or
        // a negative value keeps the connection's default, and only the connect timeout is set.
        int timeout = downloadRequest.timeout;
        if (timeout > 0) {
            this.connection.setConnectTimeout(timeout * 1000);
        }
        this.connection.setInstanceFollowRedirects(true);
        try {
            // The ProtocolException is ignored; GET is already the default method of
            // HttpURLConnection.
            this.connection.setRequestMethod("GET");
        } catch (ProtocolException ignored) {
        }
        // A null header map adds no request properties.
        if (downloadRequest.header != null) {
            for (Map.Entry<String, String> next : downloadRequest.header.entrySet()) {
                this.connection.setRequestProperty(next.getKey(), next.getValue());
            }
        }
    }

    @Override
    public void disconnect() {
        this.connection.disconnect();
    }

    @Override
    public String getHeaderField(String name) {
        return this.connection.getHeaderField(name);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        return this.connection.getHeaderFields();
    }

    @Override
    public InputStream getInputStream() {
        // If the body stream cannot be opened, which includes HTTP error statuses where
        // HttpURLConnection throws, this reports -5 and returns null.
        try {
            return this.connection.getInputStream();
        } catch (IOException e) {
            onFailure(-5, e);
            return null;
        }
    }

    @Override
    public int getResponseCode() {
        // On an IOException this reports -4 and returns 0, which is never a real HTTP status.
        try {
            return this.connection.getResponseCode();
        } catch (IOException e) {
            onFailure(-4, e);
            return 0;
        }
    }
}
