// Stand-in gateway (stubs.gateway): a small HTTP server on loopback that answers the mtop calls the
// app sends (see mtopsdk.mtop.intf.MtopBuilder for the wire format) and stores uploaded files
// (see FileStore). Each API is answered by a
// GatewayApi from its own store; an API nobody registered is refused. Port: the "gateway.port"
// system property, 0 (the default) picks a free one. Run main() to serve until the process ends.
package stubs.gateway;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class GatewayServer {
    private static final String PATH = "/gw/";

    private final Map<String, GatewayApi> apis = new ConcurrentHashMap<>();
    private final Sessions sessions = new Sessions();
    private final FileStore files = new FileStore();
    private final AtomicLong traceIds = new AtomicLong();
    private final List<String> answered = new CopyOnWriteArrayList<>();
    private HttpServer server;

    /** A gateway with the APIs written so far, each with an empty store. */
    public static GatewayServer withAllApis() {
        GatewayServer gateway = new GatewayServer();
        StartApis.registerAll(gateway);
        MemberApis.registerAll(gateway);
        ImApis.registerAll(gateway);
        UiApis.registerAll(gateway);
        ProductApis.registerAll(gateway);
        ProductDetailApi.registerAll(gateway);
        gateway.register(TeamsApi.NAME, new TeamsApi());
        MobileBindApi.registerAll(gateway);
        MailOAuthApis.registerAll(gateway);
        OnboardingApis.registerAll(gateway);
        gateway.register(HomePageConfigApi.NAME, new HomePageConfigApi());
        gateway.register(CouponScanConfigApi.NAME, new CouponScanConfigApi());
        gateway.register(SignatureApi.NAME, new SignatureApi());
        return gateway;
    }

    public static void main(String[] args) throws IOException {
        GatewayServer gateway = withAllApis().start(Integer.getInteger("gateway.port", 0));
        System.out.println("gateway listening on " + gateway.getHost());
    }

    public void register(String apiName, GatewayApi api) {
        apis.put(apiName, api);
    }

    @SuppressWarnings("unchecked")
    public <T extends GatewayApi> T api(String apiName) {
        return (T) apis.get(apiName);
    }

    /** The registered APIs called so far, one entry a call, in order. */
    public List<String> answered() {
        return answered;
    }

    public Sessions sessions() {
        return sessions;
    }

    FileStore files() {
        return files;
    }

    public synchronized GatewayServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.createContext("/upload/", exchange -> files.handleUpload(exchange, getHost()));
        server.createContext("/files/", files::handleDownload);
        server.createContext(DivisionApi.FLAGS, exchange -> this.<DivisionApi>api(DivisionApi.NAME).serveFlag(exchange));
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-gateway");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return this;
    }

    /** "127.0.0.1:port", the value the app's host settings take. */
    public String getHost() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        long start = System.currentTimeMillis();
        String[] path = exchange.getRequestURI().getPath().substring(PATH.length()).split("/");
        String api = path.length > 0 ? path[0] : "";
        String version = path.length > 1 ? path[1] : "";
        JSONObject body = new JSONObject();
        body.put("api", api);
        body.put("v", version);
        String ret;
        try {
            GatewayApi handler = apis.get(api);
            if (handler == null) {
                throw new GatewayError("FAIL_SYS_API_NOT_FOUNDED", "API not found: " + api + "/" + version);
            }
            answered.add(api);
            GatewayCall call = new GatewayCall(api, version, readParams(exchange),
                    sessions.userOf(exchange.getRequestHeaders().getFirst("x-sid")));
            JSONObject data = handler.call(call);
            body.put("data", data != null ? data : new JSONObject());
            ret = "SUCCESS::call succeeded";
        } catch (GatewayError error) {
            body.put("data", new JSONObject());
            ret = error.code + "::" + error.getMessage();
        } catch (RuntimeException e) {
            body.put("data", new JSONObject());
            ret = "FAIL_SYS_SERVICE_FAULT::" + e;
        }
        JSONArray retArray = new JSONArray();
        retArray.add(ret);
        body.put("ret", retArray);
        byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        exchange.getResponseHeaders().add("EagleEye-TraceId", "gw" + traceIds.incrementAndGet());
        exchange.getResponseHeaders().add("s-rt", String.valueOf(System.currentTimeMillis() - start));
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The "data" field (JSON text) of the query string or the form body. */
    private static JSONObject readParams(HttpExchange exchange) throws IOException, GatewayError {
        // Only the data field of the call is read here; no signature, app key or time that comes
        // with the request is checked, so any call is answered, whereas the mtop gateway refuses a
        // call whose signature does not verify.
        String form = exchange.getRequestURI().getRawQuery();
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            form = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        }
        if (form != null) {
            for (String pair : form.split("&")) {
                int split = pair.indexOf('=');
                if (split > 0 && "data".equals(pair.substring(0, split))) {
                    String text = URLDecoder.decode(pair.substring(split + 1), "UTF-8");
                    try {
                        JSONObject params = JSON.parseObject(text);
                        return params != null ? params : new JSONObject();
                    } catch (RuntimeException e) {
                        throw new GatewayError("FAIL_SYS_PARAMINVALID_ERROR", "data is not a JSON object");
                    }
                }
            }
        }
        return new JSONObject();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
