/*
 * Adapts Apache HttpClient to Retrofit's Client: execute turns a ClientRequest into an
 * HttpUriRequest, sends it through executeRequest, and converts the HttpResponse back into a
 * ClientResponse. createRequest picks EnclosingRequest when the request has a body, wrapping that
 * body in TypedOutputEntity, and PlainRequest otherwise. Both request types copy the method, URL
 * and headers. The response body is read fully into memory.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

import retrofit.client.Client;
import retrofit.mime.TypedOutput;

public class HttpClientAdapter implements Client {

    /**
     * Shared by every execute call on this adapter.
     */
    public final HttpClient httpClient;

    /** Constructs an instance using a default {@link HttpClient} */
    public HttpClientAdapter() {
        this(createDefaultHttpClient());
    }

    /** Constructs an instance which will use {@code httpClient} to execute requests. */
    public HttpClientAdapter(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public static HttpClient createDefaultHttpClient() {
        BasicHttpParams params = new BasicHttpParams();
        // Connect timeout is 15 seconds (15 * 1000 ms) and socket read timeout is 20 seconds.
        HttpConnectionParams.setConnectionTimeout(params, 15 * 1000);
        HttpConnectionParams.setSoTimeout(params, 20 * 1000);

        return new DefaultHttpClient(params);
    }

    /** Execute an HTTP request. */
    public HttpResponse executeRequest(HttpClient client, HttpUriRequest request)
            throws IOException {
        // A subclass can override this instance method to wrap or replace the actual send.
        return client.execute(request);
    }

    @Override
    public ClientResponse execute(ClientRequest request) throws IOException {
        HttpUriRequest httpRequest = createRequest(request);
        HttpResponse httpResponse = executeRequest(httpClient, httpRequest);

        // The response carries the request's own URL.
        return toResponse(request.getUrl(), httpResponse);
    }

    public static HttpUriRequest createRequest(ClientRequest request) {
        // A null body selects PlainRequest, so no entity is sent; any non-null body, even a
        // zero-length one, gets an entity.
        if (request.getBody() != null) {
            return new EnclosingRequest(request);
        } else {
            return new PlainRequest(request);
        }
    }

    public static ClientResponse toResponse(String url, HttpResponse response) throws IOException {
        StatusLine statusLine = response.getStatusLine();
        int statusCode = statusLine.getStatusCode();
        String reasonPhrase = statusLine.getReasonPhrase();

        List<HeaderField> headers = new ArrayList<HeaderField>();
        // Used when no Content-Type header arrives; the name match ignores case, and if several
        // such headers appear the last one wins.
        String contentMimeType = "application/octet-stream";
        for (Header current : response.getAllHeaders()) {
            String name = current.getName();
            String value = current.getValue();
            if ("Content-Type".equalsIgnoreCase(name)) {
                contentMimeType = value;
            }

            // Every header, Content-Type included, is kept in arrival order.
            headers.add(new HeaderField(name, value));
        }

        ByteArrayBody body = null;
        HttpEntity entity = response.getEntity();
        // No entity yields a null body; otherwise EntityUtils reads the whole stream into a byte
        // array.
        if (entity != null) {
            byte[] bytes = EntityUtils.toByteArray(entity);
            body = new ByteArrayBody(contentMimeType, bytes);
        }

        return new ClientResponse(url, statusCode, reasonPhrase, headers, body);
    }

    /**
     * HttpRequestBase leaves getMethod abstract, so the method string from the Retrofit request is
     * stored and returned.
     */
    public static class PlainRequest extends HttpRequestBase {
        public final String method;

        public PlainRequest(ClientRequest request) {
            method = request.getMethod();

            // URI.create throws IllegalArgumentException for a malformed URL, before any header is
            // added.
            this.setURI(URI.create(request.getUrl()));
            for (HeaderField header : request.getHeaders()) {
                addHeader(new BasicHeader(header.getName(), header.getValue()));
            }
        }

        @Override
        public String getMethod() {
            return method;
        }
    }

    public static class EnclosingRequest extends HttpEntityEnclosingRequestBase {
        public final String method;

        public EnclosingRequest(ClientRequest request) {
            method = request.getMethod();

            this.setURI(URI.create(request.getUrl()));
            for (HeaderField header : request.getHeaders()) {
                addHeader(new BasicHeader(header.getName(), header.getValue()));
            }
            // The body becomes the entity, and its MIME type becomes the entity's Content-Type.
            setEntity(new TypedOutputEntity(request.getBody()));
        }

        @Override
        public String getMethod() {
            return method;
        }
    }

    /**
     * Exposes a Retrofit TypedOutput as an HttpClient entity; getContent and writeTo each call
     * body.writeTo afresh, and the entity reports itself repeatable and non-streaming.
     */
    public static class TypedOutputEntity extends AbstractHttpEntity {
        public final TypedOutput body;

        public TypedOutputEntity(TypedOutput body) {
            this.body = body;
            setContentType(body.mimeType());
        }

        @Override
        public boolean isRepeatable() {
            return true;
        }

        @Override
        public long getContentLength() {
            // Passed through unchanged; HttpClient treats a negative length as unknown.
            return body.length();
        }

        @Override
        public InputStream getContent() throws IOException {
            // Buffers the whole body in memory to hand back an InputStream.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            body.writeTo(out);

            return new ByteArrayInputStream(out.toByteArray());
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            body.writeTo(out);
        }

        @Override
        public boolean isStreaming() {
            return false;
        }
    }
}
