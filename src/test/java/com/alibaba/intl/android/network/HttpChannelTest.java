/*
 * Checks the plain HTTP path of the network layer against a JDK HttpServer bound to loopback on a
 * free port. setUp serves a 200 body at /file and a 404 at /missing. The tests fetch these through
 * HttpClient.get and through the HTTP channel from ChannelPool, then compare body, length or the
 * thrown status. The server is stopped after each test.
 */
package com.alibaba.intl.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.alibaba.intl.android.network.channel.ChannelPool;
import com.alibaba.intl.android.network.core.Request;
import com.alibaba.intl.android.network.core.Response;
import com.alibaba.intl.android.network.exception.ServerStatusException;
import com.alibaba.intl.android.network.http.io.ConnectUrl;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP downloads through the shared request channel, against a server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpChannelTest {
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/file", exchange -> answer(exchange, 200, "picture bytes"));
        server.createContext("/missing", exchange -> answer(exchange, 404, "no such file"));
        server.start();
        // The url is built from the port the system actually assigned, read back from the bound
        // address.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // stop(0) closes at once without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void downloadReturnsTheBodyAndStream() throws Exception {
        // HttpClient.get returns the whole body as a string.
        assertEquals("picture bytes", HttpClient.get(ConnectUrl.build(base + "/file"), "default").getBody());

        // requestStream leaves the body unread so the caller can stream it.
        Response stream = ChannelPool.getInstance().getHttpChannel().requestStream(new Request(base + "/file", "GET"));
        // 13 is the UTF-8 byte length of "picture bytes", which answer sends as the fixed
        // Content-Length.
        assertEquals(13, stream.getContenteLength());
        assertEquals("picture bytes", read(stream.getStream()));
    }

    @Test
    public void serverErrorThrowsItsStatusAndBody() throws Exception {
        try {
            // A 404 surfaces as ServerStatusException, with the status in code and the response
            // body as the message.
            ChannelPool.getInstance().getHttpChannel().requestStream(new Request(base + "/missing", "GET"));
            fail("a 404 must not come back as a download");
        } catch (ServerStatusException e) {
            assertEquals(404, e.code);
            assertEquals("no such file", e.getMessage());
        }
    }

    private static void answer(com.sun.net.httpserver.HttpExchange exchange, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Headers with the exact length must be sent before the body is written, which makes a
        // fixed-length rather than chunked response.
        exchange.sendResponseHeaders(status, bytes.length);
        // Closing the body stream completes the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        // The given stream is closed when reading ends, on success or failure.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            // Reads until end of stream (-1), copying only the n bytes each read filled.
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8 to match how answer encoded the body.
            return out.toString("UTF-8");
        }
    }
}
