// Stand-in for the NLS flash-recognition endpoint, on loopback (POST <base>/stream/v1/FlashRecognizer
// ?appkey=&token=&format=&sample_rate=, body = the audio). It keeps every request it is sent. It
// cannot recognize speech: a token the SpeechTokenApis stand-in issued (with its app key) gets
// HTTP 503 {"status":50000000,...}; any other token HTTP 403 {"status":40000001,...}, as the
// service answers an invalid token.
package stubs.gateway;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class FlashRecognizerServer {
    public static final String PATH = "/stream/v1/FlashRecognizer";

    /** One request as received: its query parameters and body. */
    public static final class Received {
        public final Map<String, String> query;
        public final byte[] body;

        Received(Map<String, String> query, byte[] body) {
            this.query = query;
            this.body = body;
        }
    }

    private final SpeechTokenApis tokens;
    private final List<Received> received = new CopyOnWriteArrayList<>();
    private HttpServer server;

    public FlashRecognizerServer(SpeechTokenApis tokens) {
        this.tokens = tokens;
    }

    public synchronized FlashRecognizerServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        query.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            }
            byte[] body = readAll(exchange.getRequestBody());
            received.add(new Received(query, body));
            boolean valid = SpeechTokenApis.APP_KEY.equals(query.get("appkey")) && tokens.isNlsToken(query.get("token"));
            JSONObject answer = new JSONObject();
            answer.put("task_id", UUID.randomUUID().toString().replace("-", ""));
            answer.put("status", valid ? 50000000 : 40000001);
            answer.put("message", valid ? "recognition is not available on loopback" : "token invalid");
            byte[] out = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(valid ? 503 : 403, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        return this;
    }

    /** The endpoint URL, e.g. http://127.0.0.1:PORT/stream/v1/FlashRecognizer. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public List<Received> received() {
        return received;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
