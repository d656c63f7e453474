/*
 * Abstract access point for OkHttp internal operations: header line parsing, the internal cache,
 * the route database, connection pooling, TLS setup, connection acquire and release, and URL
 * parsing. The static instance field holds the implementation, and nothing in this class assigns
 * it. initClient builds an OkHttpClient and discards it, which only runs that class's
 * initialization.
 */
package unnamed;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.internal.InternalCache;

import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocket;

public abstract class HttpInternals {

    /**
     * The logger is named after OkHttpClient, so its output appears under that client's logger
     * name.
     */
    public static final Logger logger = Logger.getLogger(OkHttpClient.class.getName());
    public static HttpInternals instance;

    public static void initClient() {
        new OkHttpClient();
    }

    public abstract void addLine(com.squareup.okhttp.f.b headers, String line);

    public abstract void addLineWithValue(com.squareup.okhttp.f.b headers, String name, String value);

    public abstract void setInternalCache(OkHttpClient client, InternalCache internalCache);

    public abstract InternalCache getInternalCache(OkHttpClient client);

    public abstract RouteSelection getRouteDatabase(com.squareup.okhttp.c connectionPool);

    public abstract void enqueue(com.squareup.okhttp.c connectionPool, Callback response, boolean forWebSocket);

    public abstract void recycleConnection(Request2 request, Connection2 connection);

    public abstract void configureTls(com.squareup.okhttp.d connectionSpec, SSLSocket sslSocket, boolean isFallback);

    public abstract Connection2 acquireConnection(Request2 url, com.squareup.okhttp.a streamAllocation, RouteSelection allocatedConnection);

    public abstract boolean releaseConnection(Request2 url, Connection2 streamAllocation);

    public abstract StreamAllocation getStreamAllocation(Request2 streamOrConnection);

    /**
     * Declares both MalformedURLException and UnknownHostException, so callers must handle a badly
     * formed string as well as a failed host lookup.
     */
    public abstract HttpUrl parseUrl(String path) throws MalformedURLException, UnknownHostException;
}
