// Stand-in gateway (stubs.gateway): the per-conversation inquiry auto-follow switch. Conversations
// are offered the switch (show) and given a follow task through the store; a query answers
// {"data":{"autoFollow","show","hasTask"}} for the caller's conversation, and an update sets the
// switch ({"data":true}) only where it is shown, else answers {"data":false}.
package stubs.gateway;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AccioInquiryApi implements GatewayApi {
    public static final String QUERY = "mtop.alibaba.icbu.im.accio.inquiry.autofollow.query";
    public static final String UPDATE = "mtop.alibaba.icbu.im.accio.inquiry.autofollow.update";

    private final Map<String, JSONObject> conversations = new ConcurrentHashMap<>();

    public void offer(String conversationId, boolean hasTask) {
        state(conversationId).put("show", true);
        state(conversationId).put("hasTask", hasTask);
    }

    public boolean isAutoFollow(String conversationId) {
        return state(conversationId).getBooleanValue("autoFollow");
    }

    private JSONObject state(String conversationId) {
        return conversations.computeIfAbsent(conversationId, id -> {
            JSONObject s = new JSONObject();
            s.put("autoFollow", false);
            s.put("show", false);
            s.put("hasTask", false);
            return s;
        });
    }

    @Override
    public JSONObject call(GatewayCall call) throws GatewayError {
        JSONObject state = state(call.requireParam("conversationId"));
        JSONObject data = new JSONObject();
        if (QUERY.equals(call.api)) {
            data.put("data", new JSONObject(new java.util.LinkedHashMap<>(state)));
            return data;
        }
        String status = call.requireParam("status");
        if (!"0".equals(status) && !"1".equals(status)) {
            throw new GatewayError("FAIL_BIZ_PARAM_INVALID", "status must be 0 or 1");
        }
        boolean shown = state.getBooleanValue("show");
        if (shown) {
            state.put("autoFollow", "1".equals(status));
        }
        data.put("data", shown);
        return data;
    }
}
