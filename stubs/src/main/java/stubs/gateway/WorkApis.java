// Stand-in gateway (stubs.gateway): work-module APIs outside the agent link. The 1688 seller
// login-id query answers from a store of 1688 sellers (havana id -> login id) and refuses accounts
// that have not authorized the 1688 connector with the gateway's authorization code -32001.
// Answer feedback (phoenix feedbackservice.create) is kept per account, each with its own id.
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
    static final String AUTH_REQUIRED = "-32001";

    private final Map<Long, String> sellers = new ConcurrentHashMap<>();
    private final Set<String> authorized1688 = ConcurrentHashMap.newKeySet();
    private final Map<String, List<JSONObject>> feedbackByUser = new ConcurrentHashMap<>();
    private final AtomicLong feedbackIds = new AtomicLong(500);

    public WorkApis(GatewayServer gateway) {
        gateway.register(LOGIN_ID_QUERY, this::queryLoginId);
        gateway.register(FEEDBACK_CREATE, this::createFeedback);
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
        if (labels.isEmpty() && (call.param("feedbackContent") == null || call.param("feedbackContent").trim().isEmpty())) {
            throw new GatewayError("FAIL_BIZ_PARAM_MISSING", "a label or a comment is required");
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
