// Stand-in for the NLS flash-recognition endpoint, on loopback (POST <base>/stream/v1/FlashRecognizer
// ?appkey=&token=&format=&sample_rate=, body = the audio). It keeps every request it is sent. A token
// the SpeechTokenApis stand-in issued (with its app key) gets the words Debian's pocketsphinx
// (`pocketsphinx_continuous`) hears in the WAV, in the flash form (status 20000000,
// flash_result.sentences[].text); audio with no words gets HTTP 400 {"status":40000000,...}, no
// recognizer HTTP 503 {"status":50000000,...}; any other token HTTP 403 {"status":40000001,...}, as
// the service answers an invalid token.
package stubs.gateway;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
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
            // The format and sample_rate parameters are only recorded in received, never read: the
            // body is always written out as a .wav file and given to pocketsphinx, whereas the
            // flash recognition service decodes the audio according to the format it is told.
            List<String> words = valid ? recognize(body) : null;
            int code = !valid ? 403 : words == null ? 503 : words.isEmpty() ? 400 : 200;
            answer.put("status", code == 200 ? 20000000 : code == 400 ? 40000000 : code == 503 ? 50000000 : 40000001);
            answer.put("message", code == 200 ? "SUCCESS" : code == 400 ? "no words in the audio" : code == 503 ? "no recognizer on this machine" : "token invalid");
            if (code == 200) {
                JSONArray sentences = new JSONArray();
                for (String text : words) {
                    sentences.add(new JSONObject().fluentPut("text", text));
                }
                answer.put("flash_result", new JSONObject().fluentPut("sentences", sentences));
            }
            byte[] out = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, out.length);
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

    /** The lines of words pocketsphinx hears in the WAV (none for no words), or null without pocketsphinx. */
    private static List<String> recognize(byte[] wav) throws IOException {
        File file = File.createTempFile("flash", ".wav");
        try {
            Files.write(file.toPath(), wav);
            Process process = new ProcessBuilder("pocketsphinx_continuous", "-infile", file.getPath(), "-logfn", "/dev/null")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            List<String> words = new ArrayList<>();
            for (String line : new String(readAll(process.getInputStream()), StandardCharsets.UTF_8).split("\n")) {
                if (!line.trim().isEmpty()) {
                    words.add(line.trim());
                }
            }
            return process.waitFor() == 0 ? words : null;
        } catch (IOException | InterruptedException e) {
            return null;
        } finally {
            file.delete();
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
