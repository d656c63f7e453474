// Stand-in gateway (stubs.gateway): work-module APIs outside the agent link. The 1688 seller
// login-id query answers from a store of 1688 sellers (havana id -> login id) and refuses accounts
// that have not authorized the 1688 connector with the gateway's authorization code -32001.
// Answer feedback (phoenix feedbackservice.create) is kept per account, each with its own id.
// Shares (share.create) keep the snapshot the app sends; sharing the same thing again gives the
// same link.
// Connector authorization (phoenix connector.auth.start / channel.auth.query): a start issues a
// one-time state with the provider's login page and the callback page on the agent gateway host;
// approve(state, ...) stands for the user finishing the provider's login and records the bound
// account, which the query then lists (an ali1688 approval also authorizes the 1688 login-id query).
package stubs.gateway;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class WorkApis {
    public static final String LOGIN_ID_QUERY = "mtop.alibaba.icbu.workbench.alibaba1688.account.loginid.query";
    public static final String FEEDBACK_CREATE = "mtop.alibaba.phoenix.feedbackservice.create";
    public static final String SHARE_CREATE = "mtop.accio.phoenix.gateway.share.create";
    public static final String CONNECTOR_AUTH_START = "mtop.alibaba.phoenix.gateway.connector.auth.start";
    public static final String CHANNEL_AUTH_QUERY = "mtop.alibaba.phoenix.gateway.channel.auth.query";
    static final String AUTH_REQUIRED = "-32001";

    private final Map<Long, String> sellers = new ConcurrentHashMap<>();
    private final Set<String> authorized1688 = ConcurrentHashMap.newKeySet();
    private final Map<String, List<JSONObject>> feedbackByUser = new ConcurrentHashMap<>();
    private final AtomicLong feedbackIds = new AtomicLong(500);

    public WorkApis(GatewayServer gateway) {
        gateway.register(LOGIN_ID_QUERY, this::queryLoginId);
        gateway.register(FEEDBACK_CREATE, this::createFeedback);
        gateway.register(SHARE_CREATE, this::createShare);
        gateway.register(CONNECTOR_AUTH_START, this::startConnectorAuth);
        gateway.register(CHANNEL_AUTH_QUERY, this::queryConnectorAuth);
        this.gateway = gateway;
    }

    private final GatewayServer gateway;

    private volatile String agentHost;
    private final Map<String, JSONObject> pendingAuth = new ConcurrentHashMap<>();
    private final Map<String, Map<String, JSONObject>> boundConnectors = new ConcurrentHashMap<>();

    /** The host the callback pages are served on (the agent gateway the app talks to); the gateway's own host by default. */
    public void setAgentHost(String host) {
        agentHost = host;
    }

    /** The started authorization with this state (user, provider, connectorId), or null once approved or never issued. */
    public JSONObject pendingAuthorization(String state) {
        return pendingAuth.get(state);
    }

    /** The user finished the provider's login for this state: the account is bound to the connector. */
    public boolean approve(String state, String loginId, String companyName) {
        JSONObject pending = pendingAuth.remove(state);
        if (pending == null) {
            return false;
        }
        bind(pending.getString("userId"), pending.getString("provider"), pending.getString("connectorId"), loginId, companyName);
        return true;
    }

    /** The account is bound to the provider's connector (as after its login), e.g. an account bound before the run. */
    public void bind(String userId, String provider, String connectorId, String loginId, String companyName) {
        JSONObject connector = new JSONObject();
        connector.put("provider", provider);
        connector.put("connector_id", connectorId);
        connector.put("login_id", loginId);
        connector.put("company_name", companyName);
        connector.put("status", "connected");
        boundConnectors.computeIfAbsent(userId, user -> new ConcurrentHashMap<>())
            .put(provider + ":" + connectorId, connector);
        if ("ali1688".equals(provider)) {
            authorized1688.add(userId);
        }
    }

    private JSONObject startConnectorAuth(GatewayCall call) throws GatewayError {
        String userId = call.requireUser();
        String provider = call.requireParam("provider");
        if (!"alibaba".equals(provider) && !"ali1688".equals(provider)) {
            throw new GatewayError("FAIL_BIZ_PARAM_INVALID", "unknown provider: " + provider);
        }
        String appVersion = call.requireParam("appVersion");
        if (appVersion.trim().isEmpty()) {
            throw new GatewayError("FAIL_BIZ_PARAM_MISSING", "missing parameter: appVersion");
        }
        String connectorId = call.param("connectorId");
        String state = Long.toString(feedbackIds.incrementAndGet() * 104729L + System.nanoTime() % 9973, 36);
        JSONObject pending = new JSONObject();
        pending.put("userId", userId);
        pending.put("provider", provider);
        pending.put("connectorId", connectorId == null || connectorId.isEmpty() ? provider + "-" + state : connectorId);
        pendingAuth.put(state, pending);
        String page = "alibaba".equals(provider) ? "alibaba" : "1688";
        String host = agentHost != null ? agentHost : gateway.getHost().split(":")[0];
        JSONObject redirect = new JSONObject();
        redirect.put("loginUrl", "https://" + host + "/mcp/" + page + "/login?state=" + state);
        redirect.put("callbackUrl", "https://" + host + "/mcp/" + page + "/callback");
        JSONObject data = new JSONObject();
        data.put("success", true);
        data.put("data", redirect);
        return data;
    }

    private JSONObject queryConnectorAuth(GatewayCall call) throws GatewayError {
        String userId = call.requireUser();
        JSONObject list = new JSONObject();
        list.put("authorizations", new JSONArray(new ArrayList<>(boundConnectors.getOrDefault(userId, new ConcurrentHashMap<>()).values())));
        JSONObject data = new JSONObject();
        data.put("success", true);
        data.put("data", list);
        return data;
    }

    private final Map<String, JSONObject> shares = new ConcurrentHashMap<>();
    private final Map<String, String> shareByKey = new ConcurrentHashMap<>();

    /** The stored share: owner, ids, kind and the snapshot as sent; null when there is none. */
    public JSONObject share(String shareId) {
        return shares.get(shareId);
    }

    private JSONObject createShare(GatewayCall call) throws GatewayError {
        String userId = call.requireUser();
        String bizId = call.requireParam("bizId");
        String bizType = call.requireParam("bizType");
        JSONObject snapshot;
        try {
            snapshot = JSON.parseObject(call.requireParam("shareDataJson"));
        } catch (RuntimeException e) {
            snapshot = null;
        }
        if (snapshot == null || snapshot.getString("kind") == null) {
            throw new GatewayError("FAIL_BIZ_PARAM_INVALID", "shareDataJson is not a share snapshot");
        }
        String key = userId + "|" + bizType + "|" + bizId + "|" + call.param("innerId");
        String shareId = shareByKey.computeIfAbsent(key, k -> Long.toString(Math.abs((long) k.hashCode()) + feedbackIds.incrementAndGet() * 7919L, 36));
        JSONObject share = new JSONObject();
        share.put("owner", userId);
        share.put("bizId", bizId);
        share.put("innerId", call.param("innerId"));
        share.put("bizType", bizType);
        share.put("shareName", call.param("shareName"));
        share.put("shareType", call.param("shareType"));
        share.put("snapshot", snapshot);
        shares.put(shareId, share);
        JSONObject result = new JSONObject();
        result.put("shareId", shareId);
        result.put("shareUrl", "https://share.invalid/s/" + shareId + "?from=app");
        JSONObject data = new JSONObject();
        data.put("data", result);
        return data;
    }

    /** The feedback the user sent, oldest first. */
    public List<JSONObject> feedbackOf(String userId) {
        return new ArrayList<>(feedbackByUser.getOrDefault(userId, new ArrayList<>()));
    }

    private JSONObject createFeedback(GatewayCall call) throws GatewayError {
        String userId = call.requireUser();
        JSONObject message;
        JSONArray labels;
        try {
            message = JSON.parseObject(call.requireParam("offendingMessage"));
            labels = call.param("labels") == null ? new JSONArray() : JSON.parseArray(call.param("labels"));
        } catch (RuntimeException e) {
            throw new GatewayError("FAIL_BIZ_PARAM_INVALID", "offendingMessage and labels must be JSON");
        }
        if (message == null || message.getString("messageId") == null) {
            throw new GatewayError("FAIL_BIZ_PARAM_MISSING", "missing parameter: offendingMessage.messageId");
        }
        if (labels.isEmpty() && message.getString("rating") == null
                && (call.param("feedbackContent") == null || call.param("feedbackContent").trim().isEmpty())) {
            throw new GatewayError("FAIL_BIZ_PARAM_MISSING", "a rating, a label or a comment is required");
        }
        JSONObject feedback = new JSONObject();
        feedback.put("feedbackId", feedbackIds.incrementAndGet());
        feedback.put("offendingMessage", message);
        feedback.put("labels", labels);
        feedback.put("feedbackContent", call.param("feedbackContent"));
        feedback.put("appVersion", call.param("appVersion"));
        feedbackByUser.computeIfAbsent(userId, user -> new CopyOnWriteArrayList<>()).add(feedback);
        JSONObject data = new JSONObject();
        data.put("feedbackId", feedback.getLongValue("feedbackId"));
        return data;
    }

    public void addSeller(long havanaId, String loginId) {
        sellers.put(havanaId, loginId);
    }

    /** The user finished the 1688 connector authorization. */
    public void authorize1688(String userId) {
        authorized1688.add(userId);
    }

    private JSONObject queryLoginId(GatewayCall call) throws GatewayError {
        String userId = call.requireUser();
        JSONObject data = new JSONObject();
        if (!authorized1688.contains(userId)) {
            data.put("responseCode", AUTH_REQUIRED);
            data.put("msgCode", AUTH_REQUIRED);
            data.put("message", "1688 authorization required");
            return data;
        }
        long havanaId;
        try {
            havanaId = Long.parseLong(call.requireParam("havanaId"));
        } catch (NumberFormatException e) {
            throw new GatewayError("FAIL_BIZ_PARAM_INVALID", "havanaId is not a number");
        }
        data.put("responseCode", "200");
        JSONObject seller = new JSONObject();
        String loginId = sellers.get(havanaId);
        if (loginId != null) {
            seller.put("loginId", loginId);
        }
        data.put("data", seller);
        return data;
    }
}
