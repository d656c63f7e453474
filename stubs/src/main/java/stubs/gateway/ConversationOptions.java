// Stand-in gateway (stubs.gateway): the conversation options (presets) of the work agents, which the
// agent gateway hands out with the agent list (the rc command agent.list, see WsGateway). A user's
// catalog for an agent is served once it is put here; agent.list then answers
// {"list": [agents], "conversationOptionsDigest": {agentId: catalog}}, with hasConversationOptions
// set on each listed agent that has a catalog, in the form the app's options parser reads
// ({"label", "options": [{"id", "displayName", "description", "avatar", "available", "default",
// "src", "prompts"}]}). Only agents in the list are in the digest; a user with no catalog for any
// listed agent gets the bare agent array, as before.
package stubs.gateway;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConversationOptions {
    private final Map<String, Map<String, JSONObject>> catalogs = new ConcurrentHashMap<>();

    /** Serves [catalog] as [userId]'s conversation options of agent [agentId]; a catalog without a label or options is refused. */
    public void put(String userId, String agentId, JSONObject catalog) {
        JSONArray options = catalog.getJSONArray("options");
        if (catalog.getString("label") == null || options == null || options.isEmpty()) {
            throw new IllegalArgumentException("a catalog needs a label and options");
        }
        catalogs.computeIfAbsent(userId, k -> new ConcurrentHashMap<>()).put(agentId, catalog);
    }

    /** Stops serving [userId]'s catalogs. */
    public void clear(String userId) {
        catalogs.remove(userId);
    }

    /** The agent.list answer for [userId]'s [agents]: the array itself, or the list with the options digest. */
    Object agentList(String userId, JSONArray agents) {
        Map<String, JSONObject> own = catalogs.get(userId);
        JSONObject digest = new JSONObject();
        for (Object item : agents) {
            JSONObject agent = (JSONObject) item;
            JSONObject catalog = own == null ? null : own.get(agent.getString("id"));
            if (catalog != null) {
                agent.put("hasConversationOptions", true);
                digest.put(agent.getString("id"), catalog);
            }
        }
        if (digest.isEmpty()) {
            return agents;
        }
        JSONObject result = new JSONObject();
        result.put("list", agents);
        result.put("conversationOptionsDigest", digest);
        return result;
    }
}
