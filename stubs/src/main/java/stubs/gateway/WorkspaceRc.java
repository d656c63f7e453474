// Stand-in gateway (stubs.gateway): the cloud sandbox's workspace as the work SDK's RcWorkspaceClient
// reaches it over HTTP on the site host (POST <site>/gateway/workspace/tree, GET
// <site>/gateway/workspace/file?root=&path=), here on its own loopback port (baseUrl()). Each user's
// sandbox has its own file store under WORKSPACE_ROOT; the caller is the gateway session named by the
// x-accio-access-token header. The tree answers {"success": true, "data": [node]} (node: name, path
// relative to the asked root, type "file"/"directory", children) and {"success": false, "code",
// "error"} for a root that is not a directory of the workspace; a file read answers the raw bytes,
// 404 for a path that holds no file, 400 without root or path, 401 without a session. The stand-in
// agent writes files here: a turn whose prompt names apply_patch and asks "write <path>: <text>"
// writes <text> to <path> (relative to WORKSPACE_ROOT) once the user allows the tool, and its answer
// sends the call's tool.result (output "A <absolute path>", the patch status the artifacts list reads)
// and links the file as file://<absolute path>.
package stubs.gateway;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WorkspaceRc {
    /** The sandbox's workspace directory, the same for every user (each has its own store). */
    public static final String WORKSPACE_ROOT = "/home/sandbox/workspace";
    static final String TOKEN_HEADER = "x-accio-access-token";
    /** The tool a prompt must name for the agent to write a file. */
    static final String WRITE_TOOL = "apply_patch";
    private static final Pattern WRITE = Pattern.compile("\\bwrite\\s+([\\w.\\-/]+\\.\\w+)\\s*:\\s*(.+)", Pattern.DOTALL);

    private final Sessions sessions;
    /** Each user's files: absolute path -> bytes, sorted so the tree lists them in order. */
    private final Map<String, Map<String, byte[]>> files = new ConcurrentHashMap<>();
    private HttpServer server;

    public WorkspaceRc(Sessions sessions) {
        this.sessions = sessions;
    }

    public synchronized WorkspaceRc start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/gateway/workspace/tree", this::tree);
        server.createContext("/gateway/workspace/file", this::file);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-workspace");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** "http://127.0.0.1:port", the site base the workspace client takes. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Writes [content] to [path] (relative to the workspace, or absolute in it); returns the absolute path, or null if outside. */
    public String write(String userId, String path, byte[] content) {
        String absolute = resolve(WORKSPACE_ROOT, path);
        if (absolute == null) {
            return null;
        }
        files.computeIfAbsent(userId, user -> new ConcurrentHashMap<>()).put(absolute, content);
        return absolute;
    }

    /** The user's file at [absolutePath], or null. */
    public byte[] read(String userId, String absolutePath) {
        Map<String, byte[]> mine = files.get(userId);
        return mine == null ? null : mine.get(absolutePath);
    }

    /**
     * The agent's apply_patch call on [query]: "write <path>: <text>" writes the text; returns the file's absolute
     * path, or null when the prompt asks no write (or one outside the workspace).
     */
    String applyPatch(String userId, String query) {
        Matcher matcher = WRITE.matcher(query);
        return matcher.find() ? write(userId, matcher.group(1), matcher.group(2).trim().getBytes(StandardCharsets.UTF_8)) : null;
    }

    /** The tool.result of the apply_patch call [callId] that created [absolute]: its output is the patch's status line. */
    static JSONObject patchResult(JSONObject payload, String callId, String messageId, String absolute) {
        payload.put("messageId", messageId);
        payload.put("toolCallId", callId);
        payload.put("toolName", WRITE_TOOL);
        payload.put("content", "A " + absolute);
        payload.put("isError", false);
        return payload;
    }

    /** The line the agent's answer adds for a file it wrote: a markdown link to file://<absolute path>. */
    static String linkTo(String absolute) {
        return "Wrote [" + absolute.substring(absolute.lastIndexOf('/') + 1) + "](file://" + absolute + ")";
    }

    // ---- HTTP ----

    private void tree(HttpExchange exchange) throws IOException {
        String userId = sessions.userOf(exchange.getRequestHeaders().getFirst(TOKEN_HEADER));
        if (userId == null) {
            send(exchange, 401, "text/plain", "no session".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONObject body;
        try {
            body = JSON.parseObject(new String(GatewayServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            body = null;
        }
        String root = body == null ? null : body.getString("root");
        int maxDepth = body != null && body.getInteger("maxDepth") != null ? body.getIntValue("maxDepth") : Integer.MAX_VALUE;
        JSONObject answer = new JSONObject();
        String dir = root == null || root.trim().isEmpty() ? null : resolve(root, "");
        Map<String, byte[]> mine = files.getOrDefault(userId, new ConcurrentHashMap<>());
        if (dir == null || !isDirectory(mine, dir)) {
            answer.put("success", false);
            answer.put("code", root == null || root.trim().isEmpty() ? "INVALID_PARAMS" : "NOT_FOUND");
            answer.put("error", "no such directory: " + root);
        } else {
            answer.put("success", true);
            answer.put("data", children(new TreeMap<>(mine), dir, "", maxDepth));
        }
        send(exchange, 200, "application/json;charset=UTF-8", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange) throws IOException {
        String userId = sessions.userOf(exchange.getRequestHeaders().getFirst(TOKEN_HEADER));
        if (userId == null) {
            send(exchange, 401, "text/plain", "no session".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String root = query.get("root");
        String path = query.get("path");
        if (root == null || root.isEmpty() || path == null || path.isEmpty()) {
            send(exchange, 400, "text/plain", "root and path are required".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String absolute = resolve(root, path);
        byte[] bytes = absolute == null ? null : read(userId, absolute);
        if (bytes == null) {
            send(exchange, 404, "text/plain", ("no such file: " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "application/octet-stream", bytes);
    }

    /** The entries right under [dir] (and theirs, to [depth] levels), paths relative to the asked root. */
    private static JSONArray children(TreeMap<String, byte[]> all, String dir, String relative, int depth) {
        JSONArray list = new JSONArray();
        List<String> seen = new ArrayList<>();
        String prefix = dir.equals("/") ? "/" : dir + "/";
        for (String path : all.subMap(prefix, prefix + Character.MAX_VALUE).keySet()) {
            String rest = path.substring(prefix.length());
            int slash = rest.indexOf('/');
            String name = slash < 0 ? rest : rest.substring(0, slash);
            if (seen.contains(name)) {
                continue;
            }
            seen.add(name);
            JSONObject node = new JSONObject();
            node.put("name", name);
            node.put("path", relative.isEmpty() ? name : relative + "/" + name);
            node.put("type", slash < 0 ? "file" : "directory");
            if (slash >= 0 && depth > 1) {
                node.put("children", children(all, prefix + name, node.getString("path"), depth - 1));
            }
            list.add(node);
        }
        return list;
    }

    /** The workspace itself and every directory holding a file are directories. */
    private static boolean isDirectory(Map<String, byte[]> mine, String dir) {
        if (dir.equals(WORKSPACE_ROOT)) {
            return true;
        }
        for (String path : mine.keySet()) {
            if (path.startsWith(dir + "/")) {
                return true;
            }
        }
        return false;
    }

    /** [path] under [root] as an absolute path in the workspace ("." and ".." resolved), or null if it leaves it. */
    static String resolve(String root, String path) {
        String joined = path.startsWith("/") ? path : root + "/" + path;
        List<String> parts = new ArrayList<>();
        for (String part : joined.split("/")) {
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            if (part.equals("..")) {
                if (parts.isEmpty()) {
                    return null;
                }
                parts.remove(parts.size() - 1);
            } else {
                parts.add(part);
            }
        }
        String absolute = "/" + String.join("/", parts);
        return absolute.equals(WORKSPACE_ROOT) || absolute.startsWith(WORKSPACE_ROOT + "/") ? absolute : null;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> out = new ConcurrentHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int split = pair.indexOf('=');
                if (split > 0) {
                    out.put(URLDecoder.decode(pair.substring(0, split), "UTF-8"), URLDecoder.decode(pair.substring(split + 1), "UTF-8"));
                }
            }
        }
        return out;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
