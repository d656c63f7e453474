// Stand-in gateway (stubs.gateway): the agent gateway of the work module, on loopback. It serves the
// websocket endpoints /ws/rc/app and /ws/vps/app (WsServer) and the mtop APIs the work SDK calls
// for cloud sandbox sessions and remote commands (registered into a GatewayServer). The agent that
// answers on the far side is a plain stand-in: it streams each prompt back as the answer, in the
// frames the app parses (ack, turn.start, start, delta, finalize, turn.end, each with its
// "requestId#seq"). A prompt that names its tools calls them in the order named before it answers:
// a gated tool (bash, exec, apply_patch) asks leave first (permission.request; on permission.result
// it sends permission.applied and goes on if allowed, else answers that the tool was denied);
// ask_user asks the prompt as a question (ask_user.request; the ask_user.response's reply is quoted
// in the answer; ask_user.list_pending lists the questions still waiting). It keeps every frame per request so pullPending / pullRange / seqHint can replay
// them, and runs a few remote commands (conversation.active, agent.list, message.pullRange) on its
// own per-device store, and lists each user's conversations (conversation.list, conversation.detail
// with the agent it runs on and the work mode its first turn named, message.list with its turns'
// prompts and answers). A cloud sandbox runs
// the default agent from the start (agent.list answers each agent as an object); installOnSandbox adds
// another one with what agent.list tells of it (name, description, groupId, ...); a turn that names
// no agent runs on it. The cloud sandbox
// is on one space of its user (personal, or a team the user belongs to in TeamsApi): each pong
// carries it, and space.current / space.switch read and change it. Sign-in: the accessToken is a session id of the GatewayServer.
// Install jobs (agent.install.*, plugin.install.*) run from InstallJobs (a job that adds agents to the
// device tells its links agent-hub.registry.changed with the device's space), sourcing searches
// (sourcing.search_page, sourcing.find_similar) from SourcingCatalog; a sourcing prompt's answer carries
// the store's finds as the chat's sourcing slots (AgentSourcingRows).
// agent.list's conversation options come from ConversationOptions; asked for a page (pageSize), it
// answers {"data": agents, "total"}. device.status answers the device (online, kind, agents, active
// conversation, space); conversation.create opens an empty conversation with one of its agents.
// A prompt whose source is the remote app's own ("source": {"type": "remote_app"}, the remote-control
// test screen) gets its answer's chunks as "append" events ({content}) in place of the row deltas.
// The sandbox's workspace files (HTTP tree / file reads, and apply_patch's "write <path>: <text>") are WorkspaceRc's.
// On the same port, POST /api/channel/query ({accessToken}) answers the caller's connector bindings
// from the store WorkApis keeps (its channel.auth.query), as {success, data: {authorizations}}.
package stubs.gateway;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class WsGateway implements WsServer.Handler {
    public static final String RC_PATH = "/ws/rc/app";
    public static final String VPS_PATH = "/ws/vps/app";

    private static final String PREFIX = "mtop.alibaba.phoenix.gateway.";
    private static final int CHUNK_CHARS = 8;
    /** The agent's tools that run only with the user's leave (a permission request). */
    static final java.util.Set<String> GATED_TOOLS = new java.util.HashSet<>(java.util.Arrays.asList("bash", "exec", "apply_patch"));
    /** The agent's tool that asks the user a question. */
    static final String ASK_USER_TOOL = "ask_user";
    /** The agent a cloud sandbox runs from the start (the client's default agent). */
    public static final String SANDBOX_AGENT = "accio";
    /** How long the agent says it waits for a permission answer. */
    private static final long WAIT_MS = 300_000L;

    /** A device the app drives: a paired PC or the user's cloud sandbox. */
    static final class Device {
        final long id;
        volatile String userId;
        final String kind;
        volatile String sessionId;
        volatile String connectionToken;
        volatile boolean online = true;
        final List<String> agents = new CopyOnWriteArrayList<>();
        volatile String activeConversationId;
        /** The team the device works in; null is the user's personal space. */
        volatile String teamId;

        Device(long id, String userId, String kind) {
            this.id = id;
            this.userId = userId;
            this.kind = kind;
        }
    }

    /** The frames the agent sent for one request, in seq order (seq = index + 1). */
    static final class RequestLog {
        final String conversationId;
        final List<JSONObject> frames = new CopyOnWriteArrayList<>();
        volatile boolean completed;
        /** A prompt of the remote app's own source ("remote_app") reads its answer as append events ({content}). */
        volatile boolean appends;

        RequestLog(String conversationId) {
            this.conversationId = conversationId;
        }
    }

    /** A turn that calls the tools its prompt names, waiting for the user at each: a permission or a question. */
    static final class Waiting {
        final String userId;
        final RequestLog log;
        final String requestId;
        final String agentId;
        final String query;
        final String clientId;
        /** The named tools not called yet. */
        final List<String> tools;
        /** What the user answered to the questions so far, as the answer quotes it. */
        final List<String> replies = new ArrayList<>();
        /** The tool waiting for the user, its call number and its request frame's payload. */
        volatile String tool;
        volatile int call;
        volatile JSONObject request;

        Waiting(String userId, RequestLog log, String requestId, String agentId, String query, List<String> tools,
                String clientId) {
            this.userId = userId;
            this.log = log;
            this.requestId = requestId;
            this.agentId = agentId;
            this.query = query;
            this.tools = tools;
            this.clientId = clientId;
        }
    }

    private final GatewayServer gateway;
    private final WsServer server = new WsServer(this);
    private final AtomicLong deviceIds = new AtomicLong(7000);
    private final AtomicLong conversationIds = new AtomicLong();
    private final Map<Long, Device> devices = new ConcurrentHashMap<>();
    private final Map<String, Device> deviceByToken = new ConcurrentHashMap<>();
    private final Map<String, Device> vpsByUser = new ConcurrentHashMap<>();
    private final Map<String, String> conversationOwner = new ConcurrentHashMap<>();
    /** The conversations of each user, by id, as conversation.list answers them. */
    private final Map<String, JSONObject> conversations = new ConcurrentHashMap<>();
    /** Each conversation's messages, oldest first, as message.list answers them. */
    private final Map<String, List<JSONObject>> messages = new ConcurrentHashMap<>();
    private final Map<String, RequestLog> requests = new ConcurrentHashMap<>();
    /** Turns waiting for the user, by tool call id (permission) or question request id (ask_user). */
    private final Map<String, Waiting> waiting = new ConcurrentHashMap<>();
    private final List<WsServer.Connection> connections = new CopyOnWriteArrayList<>();
    private final AtomicLong pairIds = new AtomicLong(500);
    /** Trust pairs by pairId: the device a user's app may drive. */
    private final Map<Long, Device> trustPairs = new ConcurrentHashMap<>();
    private final InstallJobs installJobs = new InstallJobs();
    private final SourcingCatalog sourcing = new SourcingCatalog();
    private final ConversationOptions conversationOptions = new ConversationOptions();
    /** What agent.list tells of an agent installOnSandbox added (its name, description, ...), by agent id. */
    private final Map<String, JSONObject> agentProfiles = new ConcurrentHashMap<>();
    /** The sandbox workspace's files (WorkspaceRc): its HTTP endpoints and the agent's apply_patch writes. */
    private final WorkspaceRc workspace;
    /** The account's PCs and their pairing by code (installPc, confirmOnPc). */
    public final PcPairing pcPairing;

    public WsGateway(GatewayServer gateway) {
        this.gateway = gateway;
        this.workspace = new WorkspaceRc(gateway.sessions());
        AgentSourcingRows.stock(sourcing); // the agent's store of goods (AgentSourcingRows)
        for (String name : new String[]{"vps.session.prepare", "vps.session.prepare.us"}) {
            gateway.register(PREFIX + name, this::prepareSession);
        }
        for (String name : new String[]{"vps.session.status", "vps.session.status.us"}) {
            gateway.register(PREFIX + name, this::sessionStatus);
        }
        for (String name : new String[]{"vps.session.keepalive", "vps.session.keepalive.us"}) {
            gateway.register(PREFIX + name, this::keepAlive);
        }
        gateway.register(PREFIX + "vps.session.destroy", this::destroySession);
        for (String name : new String[]{"rc.command", "rc.command.us"}) {
            gateway.register(PREFIX + name, this::command);
        }
        // PCs signed in with the account, paired or not, and pairing one by its code: PcPairing
        pcPairing = new PcPairing(this, devices, trustPairs, pairIds);
        gateway.register(PREFIX + "rc.queryPcDeviceList", pcPairing::queryPcDevices);
        gateway.register(PREFIX + "rc.getConnectionToken", this::pcConnectionToken);
        gateway.register(PREFIX + "rc.requestAuthorization", pcPairing::requestAuthorization);
        gateway.register(PREFIX + "rc.queryTrustPairList", this::queryTrustPairs);
        gateway.register(PREFIX + "rc.revokeTrustPair", this::revokeTrustPair);
        // The PC's own link: the app opens it as wss://, so the agent socket also serves TLS (PcLink)
        server.tls = new PcLink();
    }

    public WsGateway start(int port) throws IOException {
        server.start(port);
        workspace.start(0);
        return this;
    }

    public void stop() {
        server.stop();
        workspace.stop();
    }

    /** "127.0.0.1:port" of the websocket endpoints. */
    public String getHost() {
        return "127.0.0.1:" + server.getPort();
    }

    /** Pairs a PC with the user's account; its connection token opens /ws/rc/app. */
    public long pairPc(String userId, String... agents) {
        Device pc = new Device(deviceIds.incrementAndGet(), userId, "pc");
        pc.connectionToken = newToken();
        for (String agent : agents) {
            pc.agents.add(agent);
        }
        devices.put(pc.id, pc);
        deviceByToken.put(pc.connectionToken, pc);
        if (userId != null) {
            trustPairs.put(pairIds.incrementAndGet(), pc);
        }
        return pc.id;
    }

    /** The PC goes offline (or back online); an offline PC refuses new connections. */
    public void setOnline(long deviceId, boolean online) {
        Device device = devices.get(deviceId);
        if (device != null) {
            device.online = online;
        }
    }

    public String connectionTokenOf(long deviceId) {
        Device device = devices.get(deviceId);
        return device == null ? null : device.connectionToken;
    }

    /** The packages and plugins the devices' agents can install, and their install jobs. */
    public InstallJobs installJobs() {
        return installJobs;
    }

    /** The sandbox workspace's files and the site base its HTTP endpoints answer on. */
    public WorkspaceRc workspace() {
        return workspace;
    }

    /** What the agent's sourcing searches find. */
    public SourcingCatalog sourcing() {
        return sourcing;
    }

    /** The user's cloud sandbox has [agent] installed too: agent.list answers it with its fields (id, name, description, ...). */
    public void installOnSandbox(String userId, JSONObject agent) {
        agentProfiles.put(agent.getString("id"), agent);
        sandboxOf(userId).agents.add(agent.getString("id"));
    }

    /** The conversation as conversation.detail answers it (agentId, conversationOptionId, ...); null if there is none. */
    public JSONObject conversation(String conversationId) {
        return conversations.get(conversationId);
    }

    /** The conversation options agent.list hands out with the agents. */
    public ConversationOptions conversationOptions() {
        return conversationOptions;
    }

    /** Cuts every open socket without a close frame, as a network loss would. */
    public void dropConnections() {
        server.dropAll();
    }

    public int openConnections() {
        int open = 0;
        for (WsServer.Connection connection : connections) {
            if (connection.isOpen()) {
                open++;
            }
        }
        return open;
    }

    // ---- websocket endpoints ----

    @Override
    public Integer check(WsServer.Connection connection) {
        if (!RC_PATH.equals(connection.path) && !VPS_PATH.equals(connection.path)) {
            return 404;
        }
        String accessToken = connection.query.get("accessToken");
        String authorization = connection.header("Authorization");
        if ((accessToken == null || accessToken.isEmpty()) && authorization != null && authorization.startsWith("Bearer ")) {
            accessToken = authorization.substring("Bearer ".length());
        }
        String userId = gateway.sessions().userOf(accessToken);
        Device device = deviceByToken.get(String.valueOf(connection.query.get("connectionToken")));
        if (userId == null || device == null || !userId.equals(device.userId)) {
            return 401;
        }
        if (!device.kind.equals(VPS_PATH.equals(connection.path) ? "vps" : "pc")) {
            return 401;
        }
        connection.attachment = device;
        return null;
    }

    @Override
    public void onOpen(WsServer.Connection connection) {
        connections.add(connection);
        JSONObject connected = new JSONObject();
        connected.put("type", "connected");
        connected.put("timestamp", System.currentTimeMillis());
        connection.send(connected.toJSONString());
        // A PC's link: the PC tells the app which space it works in (PcSpace)
        if (RC_PATH.equals(connection.path)) PcSpace.announce(connection, space((Device) connection.attachment));
    }

    @Override
    public void onClose(WsServer.Connection connection) {
        connections.remove(connection);
    }

    @Override
    public String http(WsServer.Connection request, String body) {
        GatewayApi bindings = gateway.api(WorkApis.CHANNEL_AUTH_QUERY);
        if (!"/api/channel/query".equals(request.path) || bindings == null) {
            return null;
        }
        JSONObject params;
        try {
            params = JSON.parseObject(body);
        } catch (RuntimeException e) {
            params = null;
        }
        JSONObject answer;
        try {
            answer = bindings.call(new GatewayCall(WorkApis.CHANNEL_AUTH_QUERY, "1.0", params != null ? params : new JSONObject(),
                    gateway.sessions().userOf(params != null ? params.getString("accessToken") : null)));
        } catch (GatewayError error) {
            answer = new JSONObject();
            answer.put("success", false);
            answer.put("code", error.code);
            answer.put("message", error.getMessage());
        }
        return answer.toJSONString();
    }

    @Override
    public void onText(WsServer.Connection connection, String text) {
        Device device = (Device) connection.attachment;
        JSONObject frame;
        try {
            frame = JSON.parseObject(text);
        } catch (RuntimeException e) {
            frame = null;
        }
        if (frame == null) {
            sendError(connection, null, "INVALID_PARAMS", "frame is not a JSON object");
            return;
        }
        String type = frame.getString("type");
        JSONObject payload = frame.getJSONObject("payload");
        if ("heartbeat".equals(type)) {
            JSONObject pong = new JSONObject();
            pong.put("type", "heartbeat");
            if (payload != null && "ping".equals(payload.getString("type"))) {
                JSONObject body = new JSONObject();
                body.put("type", "pong");
                body.put("requestId", payload.getString("requestId"));
                body.put("space", space(device));
                pong.put("payload", body);
            }
            connection.send(pong.toJSONString());
        } else if ("chat".equals(type)) {
            chat(connection, device, frame.getJSONObject("params"));
        } else if ("event".equals(type)) {
            event(connection, device, frame.getString("method"), payload != null ? payload : new JSONObject());
        } else {
            sendError(connection, null, "UNKNOWN_EVENT", "unsupported frame type: " + type);
        }
    }

    private void chat(WsServer.Connection connection, Device device, JSONObject params) {
        JSONObject question = params == null ? null : params.getJSONObject("question");
        String query = question == null ? null : question.getString("query");
        String requestId = params == null ? null : params.getString("requestId");
        if (requestId == null || requestId.isEmpty()) {
            requestId = "req-" + UUID.randomUUID();
        }
        if (query == null || query.trim().isEmpty()) {
            sendError(connection, requestId, "INVALID_PARAMS", "question.query is required");
            return;
        }
        String conversationId = params.getString("conversationId");
        boolean created = conversationId == null || conversationId.isEmpty();
        if (created) {
            conversationId = "conv-" + conversationIds.incrementAndGet();
            conversationOwner.put(conversationId, device.userId);
        } else if (!device.userId.equals(conversationOwner.get(conversationId))) {
            sendError(connection, requestId, "PERMISSION_DENIED", "conversation " + conversationId + " is not yours");
            return;
        }
        if (requests.containsKey(requestId)) {
            sendError(connection, requestId, "INVALID_PARAMS", "requestId " + requestId + " was already used");
            return;
        }
        device.activeConversationId = conversationId;
        // a turn that names no agent runs on the device's first agent (the sandbox's default), which
        // then runs the conversation; a turn naming an agent the device lacks installs it there
        String agentId = params.getString("agentId");
        if ((agentId == null || agentId.isEmpty()) && !device.agents.isEmpty()) {
            agentId = device.agents.get(0);
        } else if (agentId != null && !agentId.isEmpty() && !device.agents.contains(agentId)) {
            device.agents.add(agentId);
        }
        recordTurn(conversationId, query, agentId, params.getJSONObject("conversationOption"));
        JSONObject asked = new JSONObject();
        asked.put("id", "user-" + requestId);
        asked.put("messageId", params.getString("messageId"));
        asked.put("clientId", params.getString("clientId"));
        asked.put("role", "user");
        asked.put("content", query);
        asked.put("requestId", requestId);
        asked.put("agentId", agentId);
        asked.put("createdAt", System.currentTimeMillis());
        messages.computeIfAbsent(conversationId, id -> new CopyOnWriteArrayList<>()).add(asked);
        RequestLog log = new RequestLog(conversationId);
        Object source = params.get("source"); // the app's chat names it as text ("ACCIO_MOBILE")
        log.appends = source instanceof JSONObject && "remote_app".equals(((JSONObject) source).getString("type"));
        requests.put(requestId, log);

        JSONObject ack = new JSONObject();
        ack.put("type", "ack");
        JSONObject ackBody = base(conversationId, requestId);
        ackBody.put("uniqueId", params.getString("clientId"));
        ackBody.put("messageId", params.getString("messageId"));
        if (created) {
            // a first turn sent without a conversation learns the one the agent opened for it
            JSONObject completed = new JSONObject();
            completed.put("conversationId", conversationId);
            completed.put("agentId", agentId);
            ackBody.put("completedFields", completed);
        }
        ack.put("payload", ackBody);
        connection.send(ack.toJSONString());

        JSONObject turnStart = base(conversationId, requestId);
        turnStart.put("turnId", "turn-" + requestId);
        emit(connection, log, requestId, "turn.start", turnStart, false);
        Waiting turn = new Waiting(device.userId, log, requestId, agentId, query,
                toolsNamed(query), params.getString("clientId"));
        nextTool(connection, turn);
    }

    /** The agent's tools that [query] names as words, in the order named, each once. */
    private static List<String> toolsNamed(String query) {
        List<String> tools = new ArrayList<>();
        for (String word : query.toLowerCase(java.util.Locale.ROOT).split("[^a-z0-9_]+")) {
            if ((ASK_USER_TOOL.equals(word) || GATED_TOOLS.contains(word)) && !tools.contains(word)) {
                tools.add(word);
            }
        }
        return tools;
    }

    /**
     * Calls the turn's next named tool (a gated tool asks leave first, ask_user asks the prompt as a
     * question) and waits for the user; with none left it answers: the prompt back, then each reply.
     */
    private void nextTool(WsServer.Connection connection, Waiting turn) {
        if (turn.tools.isEmpty()) {
            StringBuilder content = new StringBuilder(turn.query);
            for (String reply : turn.replies) {
                content.append("\n\n").append(reply);
            }
            answer(connection, turn.log, turn.requestId, turn.agentId, content.toString());
            return;
        }
        turn.tool = turn.tools.remove(0);
        turn.call++;
        if (ASK_USER_TOOL.equals(turn.tool)) {
            askUser(connection, turn);
        } else {
            askPermission(connection, turn);
        }
    }

    /** Streams [content] as the assistant's answer row and ends the turn. */
    private void answer(WsServer.Connection connection, RequestLog log, String requestId, String agentId,
                        String content) {
        // a sourcing prompt is answered with the store's finds as the chat's sourcing slots (AgentSourcingRows)
        AgentSourcingRows.Answer sourced = AgentSourcingRows.answer(sourcing, content, requestId);
        content = sourced != null ? sourced.text : content;
        String conversationId = log.conversationId;
        String rowId = "row-" + requestId;
        String messageId = "msg-" + requestId;
        JSONObject start = row(conversationId, requestId, rowId, messageId);
        start.put("role", "assistant");
        if (agentId != null) {
            start.put("agentId", agentId);
        }
        emit(connection, log, requestId, "start", start, false);
        for (int i = 0; i < content.length(); i += CHUNK_CHARS) {
            JSONObject delta = row(conversationId, requestId, rowId, messageId);
            delta.put("chunkId", rowId + ":" + (i / CHUNK_CHARS));
            String chunk = content.substring(i, Math.min(content.length(), i + CHUNK_CHARS));
            delta.put(log.appends ? "content" : "contentDelta", chunk);
            emit(connection, log, requestId, log.appends ? "append" : "delta", delta, false);
        }
        JSONObject finalize = row(conversationId, requestId, rowId, messageId);
        finalize.put("finalContent", content);
        finalize.put("status", "ok");
        finalize.put("ext", sourced != null ? sourced.ext : null); // AgentSourcingRows
        emit(connection, log, requestId, "finalize", finalize, false);
        JSONObject turnEnd = base(conversationId, requestId);
        turnEnd.put("turnId", "turn-" + requestId);
        turnEnd.put("messageId", messageId);
        turnEnd.put("status", "ok");
        turnEnd.put("exitReason", "completed");
        emit(connection, log, requestId, "turn.end", turnEnd, true);
        log.completed = true;
        JSONObject answered = new JSONObject();
        answered.put("id", messageId);
        answered.put("messageId", messageId);
        answered.put("rowId", rowId);
        answered.put("role", "assistant");
        answered.put("content", content);
        answered.put("ext", sourced != null ? sourced.ext : null); // AgentSourcingRows
        answered.put("requestId", requestId);
        answered.put("agentId", agentId);
        answered.put("status", "ok");
        answered.put("createdAt", System.currentTimeMillis());
        messages.computeIfAbsent(conversationId, id -> new CopyOnWriteArrayList<>()).add(answered);
    }

    /** The tool needs the user's leave: the turn waits for the permission.result of its call. */
    private void askPermission(WsServer.Connection connection, Waiting turn) {
        String callId = "call-" + turn.requestId + "-" + turn.call;
        JSONObject request = base(turn.log.conversationId, turn.requestId);
        request.put("callId", callId);
        request.put("agentId", turn.agentId);
        request.put("toolName", turn.tool);
        request.put("description", turn.query);
        JSONObject args = new JSONObject();
        args.put("command", turn.query);
        request.put("toolArgs", args);
        JSONObject permission = new JSONObject();
        permission.put("type", "permission");
        permission.put("toolName", turn.tool);
        permission.put("description", turn.query);
        JSONArray userPermission = new JSONArray();
        userPermission.add(permission);
        request.put("userPermission", userPermission);
        request.put("messageId", "msg-" + turn.requestId);
        request.put("uniqueId", turn.clientId);
        request.put("timeoutMs", WAIT_MS);
        turn.request = request;
        waiting.put(callId, turn);
        // the agent's row calling the tool comes before it asks leave (AgentToolRows)
        AgentToolRows.call((method, payload) -> emit(connection, turn.log, turn.requestId, method, payload, false),
                turn.log.conversationId, turn.requestId, turn.agentId, callId, turn.tool, args);
        emit(connection, turn.log, turn.requestId, "permission.request", request, false);
    }

    /** The agent calls ask_user: the turn waits for the ask_user.response to its question. */
    private void askUser(WsServer.Connection connection, Waiting turn) {
        String askId = "ask-" + turn.requestId + "-" + turn.call;
        JSONObject request = base(turn.log.conversationId, askId);
        request.put("agentId", turn.agentId);
        request.put("toolCallId", "call-" + turn.requestId + "-" + turn.call);
        request.put("mode", "chat");
        request.put("question", turn.query);
        request.put("allowSkip", true);
        request.put("requestedAt", System.currentTimeMillis());
        turn.request = request;
        waiting.put(askId, turn);
        emit(connection, turn.log, turn.requestId, "ask_user.request", request, false);
    }

    /** The user's leave for a waiting tool call: allowed, the tool runs and the turn goes on; else it says so. */
    private void permissionResult(WsServer.Connection connection, Device device, JSONObject payload) {
        String callId = payload.getString("callId");
        Waiting turn = callId == null ? null : waiting.get(callId);
        if (turn == null || ASK_USER_TOOL.equals(turn.tool) || !device.userId.equals(turn.userId)) {
            sendError(connection, payload.getString("requestId"), "INVALID_PARAMS", "no permission request waits for call " + callId);
            return;
        }
        JSONArray answers = payload.getJSONArray("userPermission");
        boolean allowed = answers != null && !answers.isEmpty();
        for (int i = 0; allowed && i < answers.size(); i++) {
            JSONObject entry = answers.getJSONObject(i);
            String result = entry == null ? null : entry.getString("result");
            allowed = result != null && result.startsWith("allow");
        }
        waiting.remove(callId);
        JSONObject applied = base(turn.log.conversationId, turn.requestId);
        applied.put("callId", callId);
        applied.put("result", allowed ? "allow" : "denied");
        emit(connection, turn.log, turn.requestId, "permission.applied", applied, false);
        if (!allowed || !WorkspaceRc.WRITE_TOOL.equals(turn.tool)) { // apply_patch sends its own result below
            AgentToolRows.result((method, result) -> emit(connection, turn.log, turn.requestId, method, result, false),
                    turn.log.conversationId, turn.requestId, callId, turn.tool, allowed);
        }
        if (allowed) {
            String wrote = WorkspaceRc.WRITE_TOOL.equals(turn.tool) ? workspace.applyPatch(turn.userId, turn.query) : null;
            if (wrote != null) {
                emit(connection, turn.log, turn.requestId, "tool.result",
                        WorkspaceRc.patchResult(base(turn.log.conversationId, turn.requestId), callId, "msg-" + turn.requestId, wrote), false);
                turn.replies.add(WorkspaceRc.linkTo(wrote));
            }
            nextTool(connection, turn);
        } else {
            answer(connection, turn.log, turn.requestId, turn.agentId,
                    "Permission to use " + turn.tool + " was denied, so it did not run.");
        }
    }

    /** The user's reply to a waiting question: the turn goes on with it. */
    private void askUserResponse(WsServer.Connection connection, Device device, JSONObject payload) {
        String askId = payload.getString("requestId");
        Waiting turn = askId == null ? null : waiting.get(askId);
        if (turn == null || !ASK_USER_TOOL.equals(turn.tool) || !device.userId.equals(turn.userId)) {
            sendError(connection, askId, "INVALID_PARAMS", "no question waits under request " + askId);
            return;
        }
        waiting.remove(askId);
        String reply = payload.getString("text");
        if (payload.getJSONObject("answers") != null) {
            List<String> answers = new ArrayList<>();
            for (Object value : payload.getJSONObject("answers").values()) {
                answers.add(value instanceof List ? String.join(", ", ((List<?>) value).stream()
                        .map(String::valueOf).toArray(String[]::new)) : String.valueOf(value));
            }
            reply = String.join("; ", answers);
        }
        // "[SKIPPED]" is the client's mark of a skipped question
        boolean skipped = payload.getBooleanValue("cancelled") || reply == null || reply.isEmpty()
                || reply.equals("[SKIPPED]");
        turn.replies.add(skipped ? "The question was skipped." : "You answered: " + reply);
        nextTool(connection, turn);
    }

    /** The questions still waiting in the user's [conversationId], as ask_user.list_pending answers them. */
    private JSONObject pendingQuestions(String userId, JSONObject params) {
        String conversationId = params.getString("conversationId");
        JSONArray list = new JSONArray();
        for (Waiting wait : waiting.values()) {
            if (ASK_USER_TOOL.equals(wait.tool) && userId.equals(wait.userId)
                    && wait.log.conversationId.equals(conversationId) && !list.contains(wait.request)) {
                list.add(wait.request);
            }
        }
        JSONObject result = new JSONObject();
        result.put("requests", list);
        return result;
    }

    private void event(WsServer.Connection connection, Device device, String method, JSONObject payload) {
        String requestId = payload.getString("requestId");
        RequestLog log = requestId == null ? null : requests.get(requestId);
        if (log != null && !device.userId.equals(conversationOwner.get(log.conversationId))) {
            log = null;
        }
        if ("message.pullPending".equals(method)) {
            int afterSeq = payload.getIntValue("afterSeq");
            int maxUnits = payload.getIntValue("maxUnits") > 0 ? payload.getIntValue("maxUnits") : Integer.MAX_VALUE;
            JSONObject result = new JSONObject();
            result.put("pullId", payload.getString("pullId"));
            result.put("requestId", requestId);
            if (log == null) {
                result.put("success", false);
                result.put("reason", "unknown_request");
            } else {
                int sent = 0;
                for (int seq = afterSeq + 1; seq <= log.frames.size() && sent < maxUnits; seq++, sent++) {
                    connection.send(log.frames.get(seq - 1).toJSONString());
                }
                result.put("success", true);
                result.put("truncated", afterSeq + sent < log.frames.size());
            }
            reply(connection, "message.pullPending.result", result);
        } else if ("message.seqHint".equals(method)) {
            JSONObject result = new JSONObject();
            result.put("hintId", payload.getString("hintId"));
            result.put("requestId", requestId);
            result.put("found", log != null);
            result.put("completed", log != null && log.completed);
            if (log != null && !log.frames.isEmpty()) {
                result.put("lastSeq", log.frames.size());
                if (log.completed) {
                    result.put("finalSeq", log.frames.size());
                }
            }
            reply(connection, "message.seqHint.result", result);
        } else if ("message.pullRange".equals(method)) {
            JSONObject result = pullRange(log, payload);
            result.put("requestId", requestId);
            reply(connection, "message.pullRange.result", result);
        } else if ("observeConversation".equals(method) || "unobserveConversation".equals(method)) {
            String conversationId = payload.getString("conversationId");
            JSONObject result = new JSONObject();
            result.put("conversationId", conversationId);
            result.put("success", device.userId.equals(conversationOwner.get(conversationId)));
            reply(connection, method, result);
        } else if ("permission.result".equals(method)) {
            permissionResult(connection, device, payload);
        } else if ("ask_user.response".equals(method)) {
            askUserResponse(connection, device, payload);
        } else if ("chat.stop".equals(method)) {
            JSONObject result = new JSONObject();
            result.put("conversationId", payload.getString("conversationId"));
            // The stand-in agent answers at once, so there is never a round left to stop.
            result.put("success", true);
            result.put("stopped", false);
            reply(connection, method, result);
        } else {
            sendError(connection, requestId, "UNKNOWN_EVENT", "unsupported method: " + method);
        }
    }

    /** A turn of [conversationId]: the first prompt names it; each turn brings a prompt and its answer. */
    private void recordTurn(String conversationId, String query, String agentId, JSONObject option) {
        JSONObject conversation = conversations.computeIfAbsent(conversationId, id -> {
            JSONObject created = new JSONObject();
            created.put("id", id);
            created.put("name", query.length() > 40 ? query.substring(0, 40) : query);
            created.put("agentId", agentId == null ? "" : agentId);
            if (option != null) {
                created.put("conversationOptionId", option.getString("optionId"));
            }
            created.put("from", "app");
            created.put("messageCount", 0);
            return created;
        });
        synchronized (conversation) {
            conversation.put("messageCount", conversation.getIntValue("messageCount") + 2);
            conversation.put("updatedAt", System.currentTimeMillis());
        }
    }

    /** The user's conversations, newest first, one page: {"list": [...], "total": n}. */
    private JSONObject conversationList(String userId, JSONObject params) {
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject conversation : conversations.values()) {
            String agentId = params.getString("agentId");
            if (userId.equals(conversationOwner.get(conversation.getString("id")))
                    && (agentId == null || agentId.equals(conversation.getString("agentId")))) {
                mine.add(conversation);
            }
        }
        mine.sort((a, b) -> Long.compare(b.getLongValue("updatedAt"), a.getLongValue("updatedAt")));
        int size = params.getIntValue("pageSize") > 0 ? params.getIntValue("pageSize") : 20;
        int from = Math.max(0, params.getIntValue("pageIndex")) * size;
        JSONArray page = new JSONArray();
        for (int i = from; i < Math.min(mine.size(), from + size); i++) {
            page.add(mine.get(i));
        }
        JSONObject result = new JSONObject();
        result.put("list", page);
        result.put("total", mine.size());
        return result;
    }

    /** One page of a conversation's messages, page 0 the newest, each page oldest first: {"data": [...], "hasMore": b}. */
    private JSONObject messagePage(String conversationId, JSONObject params) {
        List<JSONObject> all = messages.getOrDefault(conversationId, new ArrayList<>());
        int size = params.getIntValue("pageSize") > 0 ? params.getIntValue("pageSize") : 20;
        int end = Math.max(0, all.size() - Math.max(0, params.getIntValue("pageIndex")) * size);
        int start = Math.max(0, end - size);
        JSONObject result = new JSONObject();
        result.put("data", new JSONArray(new ArrayList<Object>(all.subList(start, end))));
        result.put("hasMore", start > 0);
        return result;
    }

    /** Units of the requested [first, last] ranges, in the shape RangeFetchCodec reads. */
    private static JSONObject pullRange(RequestLog log, JSONObject payload) {
        JSONObject result = new JSONObject();
        JSONArray units = new JSONArray();
        JSONArray missing = new JSONArray();
        int maxUnits = payload.getIntValue("maxUnits") > 0 ? payload.getIntValue("maxUnits") : Integer.MAX_VALUE;
        JSONArray ranges = payload.getJSONArray("ranges");
        Integer nextFrom = null;
        for (int i = 0; ranges != null && i < ranges.size(); i++) {
            JSONArray range = ranges.getJSONArray(i);
            int first = range.getIntValue(0);
            int last = range.getIntValue(1);
            for (int seq = first; seq <= last; seq++) {
                if (log == null || seq < 1 || seq > log.frames.size()) {
                    JSONArray gap = new JSONArray();
                    gap.add(seq);
                    gap.add(last);
                    missing.add(gap);
                    break;
                }
                if (units.size() >= maxUnits) {
                    nextFrom = nextFrom == null ? seq : nextFrom;
                    break;
                }
                JSONObject frame = log.frames.get(seq - 1);
                JSONObject unit = new JSONObject();
                unit.put("seq", seq);
                unit.put("kind", frame.getString("method"));
                unit.put("body", frame.toJSONString());
                unit.put("msgFinal", frame.getBooleanValue("msgFinal"));
                units.add(unit);
            }
        }
        result.put("units", units);
        result.put("truncated", nextFrom != null);
        result.put("nextFrom", nextFrom);
        result.put("missing", missing);
        if (log == null) {
            result.put("reason", "unknown_request");
        }
        return result;
    }

    private static void emit(WsServer.Connection connection, RequestLog log, String requestId, String method,
                             JSONObject payload, boolean isFinal) {
        JSONObject frame = new JSONObject();
        frame.put("type", "event");
        frame.put("method", method);
        frame.put("msgSeq", requestId + "#" + (log.frames.size() + 1));
        frame.put("msgFinal", isFinal);
        frame.put("payload", payload);
        log.frames.add(frame);
        connection.send(frame.toJSONString());
    }

    private static void reply(WsServer.Connection connection, String method, JSONObject payload) {
        JSONObject frame = new JSONObject();
        frame.put("type", "event");
        frame.put("method", method);
        frame.put("payload", payload);
        connection.send(frame.toJSONString());
    }

    private static void sendError(WsServer.Connection connection, String requestId, String code, String message) {
        JSONObject payload = new JSONObject();
        payload.put("requestId", requestId);
        payload.put("errorCode", code);
        payload.put("errorMessage", message);
        reply(connection, "error", payload);
    }

    private static JSONObject base(String conversationId, String requestId) {
        JSONObject payload = new JSONObject();
        payload.put("conversationId", conversationId);
        payload.put("requestId", requestId);
        payload.put("ts", System.currentTimeMillis());
        return payload;
    }

    private static JSONObject row(String conversationId, String requestId, String rowId, String messageId) {
        JSONObject payload = base(conversationId, requestId);
        payload.put("rowId", rowId);
        payload.put("messageId", messageId);
        return payload;
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // ---- mtop APIs ----

    private Device sandboxOf(String userId) {
        return vpsByUser.computeIfAbsent(userId, user -> {
            Device device = new Device(deviceIds.incrementAndGet(), user, "vps");
            // the sandbox runs the default agent from the start
            device.agents.add(SANDBOX_AGENT);
            devices.put(device.id, device);
            return device;
        });
    }

    private JSONObject prepareSession(GatewayCall call) throws GatewayError {
        String userId = call.requireUser();
        Device vps = sandboxOf(userId);
        if (vps.connectionToken != null) {
            deviceByToken.remove(vps.connectionToken);
        }
        vps.sessionId = "vps-session-" + newToken();
        vps.connectionToken = newToken();
        vps.online = true;
        deviceByToken.put(vps.connectionToken, vps);
        JSONObject session = new JSONObject();
        session.put("prepareId", "prepare-" + newToken());
        session.put("vpsDeviceId", vps.id);
        session.put("vpsVersion", "1.0.0");
        session.put("packageRegion", call.param("packageRegion"));
        session.put("sandboxStatus", "sandbox_active");
        session.put("sessionId", vps.sessionId);
        session.put("wsUrl", "ws://" + getHost() + VPS_PATH);
        session.put("connectionToken", vps.connectionToken);
        session.put("expiresIn", 3600);
        return wrap(session);
    }

    private JSONObject sessionStatus(GatewayCall call) throws GatewayError {
        Device vps = vpsByUser.get(call.requireUser());
        JSONObject status = new JSONObject();
        status.put("sandboxOnline", vps != null && vps.online && vps.sessionId != null);
        status.put("vpsDeviceId", vps == null ? 0 : vps.id);
        status.put("sessionId", vps == null || vps.sessionId == null ? "" : vps.sessionId);
        status.put("sandboxStatus", vps != null && vps.online && vps.sessionId != null ? "sandbox_active" : "sandbox_offline");
        status.put("packageRegion", call.param("packageRegion"));
        return wrap(status);
    }

    private JSONObject keepAlive(GatewayCall call) throws GatewayError {
        Device vps = vpsByUser.get(call.requireUser());
        boolean alive = vps != null && vps.online && vps.sessionId != null
                && vps.sessionId.equals(call.param("sessionId"))
                && String.valueOf(vps.id).equals(call.param("vpsDeviceId"));
        return wrap(alive);
    }

    private JSONObject destroySession(GatewayCall call) throws GatewayError {
        Device vps = vpsByUser.get(call.requireUser());
        if (vps == null || !String.valueOf(vps.id).equals(call.requireParam("vpsDeviceId"))) {
            return wrap(false);
        }
        vps.online = false;
        vps.sessionId = null;
        if (vps.connectionToken != null) {
            deviceByToken.remove(vps.connectionToken);
            vps.connectionToken = null;
        }
        for (WsServer.Connection connection : connections) {
            if (connection.attachment == vps) {
                connection.close(1000, "session destroyed");
            }
        }
        return wrap(true);
    }

    /** A fresh token for /ws/rc/app; the one issued before stops working. */
    private JSONObject pcConnectionToken(GatewayCall call) throws GatewayError {
        String userId = call.requireUser();
        Device device;
        try {
            device = devices.get(Long.parseLong(call.requireParam("targetDeviceId")));
        } catch (NumberFormatException e) {
            device = null;
        }
        if (device == null || !device.kind.equals("pc") || !userId.equals(device.userId)) {
            throw new GatewayError("DEVICE_UNPAIRED", "device is not paired with this account");
        }
        JSONObject data = new JSONObject();
        if (!device.online) {
            data.put("code", "CONNECTION_REFUSED");
            data.put("message", "PC is offline");
            JSONObject wait = new JSONObject();
            wait.put("retryAfterSeconds", 30);
            data.put("data", wait);
            return data;
        }
        deviceByToken.remove(device.connectionToken);
        device.connectionToken = newToken();
        deviceByToken.put(device.connectionToken, device);
        JSONObject token = new JSONObject();
        token.put("connectionToken", device.connectionToken);
        data.put("code", "SUCCESS");
        data.put("data", token);
        return data;
    }

    private JSONObject queryTrustPairs(GatewayCall call) throws GatewayError {
        String userId = call.requireUser();
        JSONArray list = new JSONArray();
        for (Map.Entry<Long, Device> pair : trustPairs.entrySet()) {
            if (userId.equals(pair.getValue().userId)) {
                JSONObject item = new JSONObject();
                item.put("pairId", pair.getKey());
                item.put("deviceId", pair.getValue().id);
                item.put("pcDeviceId", pair.getValue().id);
                list.add(item);
            }
        }
        return wrap(list);
    }

    /** Ends the trust: the PC leaves the account's list and its link closes. */
    private JSONObject revokeTrustPair(GatewayCall call) throws GatewayError {
        String userId = call.requireUser();
        Device pc;
        try {
            pc = trustPairs.get(Long.parseLong(call.requireParam("pairId")));
        } catch (NumberFormatException e) {
            pc = null;
        }
        if (pc == null || !userId.equals(pc.userId)) {
            throw new GatewayError("INVALID_PARAMS", "no such trust pair");
        }
        trustPairs.values().remove(pc);
        pc.userId = null;
        for (WsServer.Connection connection : connections) {
            if (connection.attachment == pc) {
                connection.close(1000, "unpaired");
            }
        }
        return wrap(true);
    }

    /** Runs one remote command on the target device; the answer is {"data": RemoteCommandResponse}. */
    private JSONObject command(GatewayCall call) throws GatewayError {
        String userId = call.requireUser();
        String event = call.requireParam("event");
        Device device;
        try {
            device = devices.get(Long.parseLong(call.requireParam("targetDeviceId")));
        } catch (NumberFormatException e) {
            device = null;
        }
        JSONObject params;
        try {
            params = JSON.parseObject(call.param("params") == null ? "{}" : call.param("params"));
        } catch (RuntimeException e) {
            return wrap(failure("INVALID_PARAMS", "params is not a JSON object"));
        }
        if (device == null || !userId.equals(device.userId)) {
            return wrap(failure("DEVICE_UNPAIRED", "device is not paired with this account"));
        }
        if (!device.online) {
            return wrap(failure("DEVICE_OFFLINE", "device is offline"));
        }
        JSONObject data = new JSONObject();
        if ("conversation.active".equals(event)) {
            data.put("result", device.activeConversationId);
        } else if ("agent.list".equals(event)) {
            data.put("result", agentPage(params, conversationOptions.agentList(userId, agentList(device))));
        } else if ("device.status".equals(event)) {
            data.put("result", deviceStatus(device));
        } else if ("conversation.create".equals(event)) {
            JSONObject created = createConversation(device, params);
            if (!created.containsKey("id")) {
                return wrap(created);
            }
            data.put("result", created);
        } else if ("conversation.list".equals(event)) {
            data.put("result", conversationList(userId, params));
        } else if ("conversation.detail".equals(event)) {
            String conversationId = params.getString("conversationId");
            JSONObject conversation = conversationId == null ? null : conversations.get(conversationId);
            if (conversation == null || !userId.equals(conversationOwner.get(conversationId))) {
                return wrap(failure("NOT_FOUND", "no conversation " + conversationId));
            }
            data.put("result", conversation);
        } else if ("message.list".equals(event)) {
            String conversationId = params.getString("conversationId");
            if (conversationId == null || !userId.equals(conversationOwner.get(conversationId))) {
                return wrap(failure("NOT_FOUND", "no conversation " + conversationId));
            }
            data.put("result", messagePage(conversationId, params));
        } else if ("ask_user.list_pending".equals(event)) {
            data.put("result", pendingQuestions(userId, params));
        } else if ("space.current".equals(event)) {
            data.put("result", space(device));
        } else if ("space.switch".equals(event)) {
            data.put("result", switchSpace(userId, device, params));
        } else if ("message.pullRange".equals(event)) {
            String requestId = params.getString("requestId");
            RequestLog log = requestId == null ? null : requests.get(requestId);
            if (log != null && !userId.equals(conversationOwner.get(log.conversationId))) {
                log = null;
            }
            data.put("result", pullRange(log, params));
        } else if (InstallJobs.handles(event) || SourcingCatalog.handles(event)) {
            int agentCount = device.agents.size();
            try {
                data.put("result", InstallJobs.handles(event) ? installJobs.run(device.id, device.agents, event, params)
                        : sourcing.run(event, params));
            } catch (GatewayError error) {
                return wrap(failure(error.code, error.getMessage()));
            }
            if (device.agents.size() != agentCount) {
                registryChanged(device);
            }
        } else {
            return wrap(failure("UNKNOWN_EVENT", "unsupported event: " + event));
        }
        JSONObject response = new JSONObject();
        response.put("success", true);
        response.put("data", data);
        return wrap(response);
    }

    /** The device's agent registry changed (an install added agents): its links hear agent-hub.registry.changed with its space. */
    private void registryChanged(Device device) {
        JSONObject space = space(device);
        JSONObject data = new JSONObject();
        data.put("accountId", space.getString("accountId"));
        data.put("storageKey", space.getString("storageKey"));
        JSONObject frame = new JSONObject();
        frame.put("type", "agent-hub.registry.changed");
        frame.put("data", data);
        frame.put("timestamp", System.currentTimeMillis());
        for (WsServer.Connection connection : connections) {
            if (connection.attachment == device) {
                connection.send(frame.toJSONString());
            }
        }
    }

    /** The device's agents as agent.list answers them: one object per agent (id, name, type, installed, and an installed profile's fields). */
    private JSONArray agentList(Device device) {
        JSONArray list = new JSONArray();
        for (String id : device.agents) {
            JSONObject agent = new JSONObject();
            agent.put("id", id);
            agent.put("name", SANDBOX_AGENT.equals(id) ? "Accio" : id);
            agent.put("agentType", id);
            agent.put("status", "installed");
            if (agentProfiles.containsKey(id)) {
                agent.putAll(agentProfiles.get(id));
            }
            list.add(agent);
        }
        return list;
    }

    /** A paged agent.list (pageSize given) answers a page: the agents under "data" and their "total". */
    private static Object agentPage(JSONObject params, Object agents) {
        if (!params.containsKey("pageSize")) {
            return agents;
        }
        JSONObject page = agents instanceof JSONObject ? (JSONObject) agents : new JSONObject();
        JSONArray list = agents instanceof JSONArray ? (JSONArray) agents : (JSONArray) page.remove("list");
        page.put("data", list);
        page.put("total", list.size());
        return page;
    }

    /** The device as device.status answers it: online, its kind, agents, active conversation and space. */
    private static JSONObject deviceStatus(Device device) {
        JSONObject status = new JSONObject();
        status.put("deviceId", device.id);
        status.put("kind", device.kind);
        status.put("online", device.online);
        status.put("agents", new JSONArray(new ArrayList<Object>(device.agents)));
        status.put("activeConversationId", device.activeConversationId);
        status.put("space", space(device));
        return status;
    }

    /** Opens an empty conversation of the user with one of the device's agents; its first turn names it. */
    private JSONObject createConversation(Device device, JSONObject params) {
        String agentId = params.getString("agentId");
        if (agentId == null || !device.agents.contains(agentId)) {
            return failure("NOT_FOUND", "no agent " + agentId + " on the device");
        }
        String conversationId = "conv-" + conversationIds.incrementAndGet();
        conversationOwner.put(conversationId, device.userId);
        JSONObject conversation = new JSONObject();
        conversation.put("id", conversationId);
        String name = params.getString("name");
        conversation.put("name", name == null ? "" : name);
        conversation.put("agentId", agentId);
        conversation.put("from", "app");
        conversation.put("messageCount", 0);
        conversation.put("updatedAt", System.currentTimeMillis());
        conversations.put(conversationId, conversation);
        return conversation;
    }

    /** The device's current space, in the form the app's space parser reads. */
    private static JSONObject space(Device device) {
        JSONObject space = new JSONObject();
        space.put("kind", device.teamId == null ? "personal" : "team");
        space.put("teamId", device.teamId);
        space.put("accountId", device.userId);
        space.put("storageKey", device.userId + "/" + (device.teamId == null ? "personal" : device.teamId));
        return space;
    }

    /** Moves the device to the personal space or to one of the user's teams. */
    private JSONObject switchSpace(String userId, Device device, JSONObject params) {
        String teamId = params.getString("teamId");
        if (teamId != null) {
            TeamsApi teams = gateway.api(TeamsApi.NAME);
            if (teams == null || teams.roleOf(userId, teamId) == null) {
                return failure("PERMISSION_DENIED", "not a member of team " + teamId);
            }
        } else if (!"personal".equals(params.getString("kind"))) {
            return failure("INVALID_PARAMS", "kind or teamId is required");
        }
        device.teamId = teamId;
        return space(device);
    }

    private static JSONObject failure(String code, String message) {
        JSONObject response = new JSONObject();
        response.put("success", false);
        response.put("code", code);
        response.put("message", message);
        return response;
    }

    private static JSONObject wrap(Object value) {
        JSONObject data = new JSONObject();
        data.put("data", value);
        return data;
    }
}
