// Stand-in gateway (stubs.gateway): the upload service. POST /upload/<bizType>?ext=<.ext> stores
// the body and answers {"fileUrl": the loopback URL it is served at, "bizResult": JSON text with
// the stored file's id}; GET /files/<id><ext> serves it back.
package stubs.gateway;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class FileStore {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();

    void handleUpload(HttpExchange exchange, String host) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            send(exchange, 405, "POST only".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String bizType = exchange.getRequestURI().getPath().substring("/upload/".length());
        String query = exchange.getRequestURI().getQuery();
        String ext = query != null && query.startsWith("ext=") ? query.substring(4) : "";
        if (bizType.isEmpty() || ext.contains("/")) {
            send(exchange, 400, "bad upload path".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String id = bizType + "-" + ids.incrementAndGet();
        files.put(id + ext, GatewayServer.readAll(exchange.getRequestBody()));
        JSONObject bizResult = new JSONObject();
        bizResult.put("mediaCloudFileId", id);
        JSONObject answer = new JSONObject();
        answer.put("fileUrl", "http://" + host + "/files/" + id + ext);
        answer.put("bizResult", bizResult.toJSONString());
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        send(exchange, 200, answer.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    /** The stored name (id + ext) of a file uploaded for this biz type whose bytes have this MD5 (hex), or null. */
    String findByMd5(String bizType, String md5) {
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            if (file.getKey().startsWith(bizType + "-") && md5Hex(file.getValue()).equalsIgnoreCase(md5)) {
                return file.getKey();
            }
        }
        return null;
    }

    private static String md5Hex(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    void handleDownload(HttpExchange exchange) throws IOException {
        byte[] body = files.get(exchange.getRequestURI().getPath().substring("/files/".length()));
        if (body == null) {
            send(exchange, 404, "no such file".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, body);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
