// Stand-in gateway (stubs.gateway): the work home's page config (a call name of this build's own,
// see DefaultOnboardingApi): the task cards the home shows per agent. Cards are kept in its store
// per language and component (e.g. "workOnboardingV3"), one entry per agent key, each the agent's
// {"queryData", "options", "guideTitle", "bindGuideTitle"}; a query answers the caller's language
// as the plan the home's parser reads: {"data": [{"scene": "default", "component": [{
// "componentName", "componentData": {"agentData": [...]}}]}]}. A whole component (e.g. the home's
// task panel "workHomeTask": fatigue, panel, cards) is kept as given beside them. Empty by default (no scene).
package stubs.gateway;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HomePageConfigApi implements GatewayApi {
    public static final String NAME = "mtop.alibaba.intl.buyeragent.work.getHomePageConfig";

    /** language -> component name -> agent key -> agent data, in the order added. */
    private final Map<String, Map<String, Map<String, JSONObject>>> cards = new ConcurrentHashMap<>();

    /** Keeps (or replaces) the agent's cards under the language and component. */
    public synchronized void putAgent(String language, String componentName, String agentKey, JSONObject agentData) {
        JSONObject agent = new JSONObject(new LinkedHashMap<>(agentData));
        agent.put("agentKey", agentKey);
        cards.computeIfAbsent(language, k -> new LinkedHashMap<>())
                .computeIfAbsent(componentName, k -> new LinkedHashMap<>())
                .put(agentKey, agent);
    }

    /** language -> component name -> its data as given, for components not kept per agent. */
    private final Map<String, Map<String, JSONObject>> whole = new ConcurrentHashMap<>();

    /** Keeps (or replaces) a whole component under the language. */
    public synchronized void putComponent(String language, String componentName, JSONObject componentData) {
        whole.computeIfAbsent(language, k -> new LinkedHashMap<>()).put(componentName, componentData);
    }

    @Override
    public synchronized JSONObject call(GatewayCall call) throws GatewayError {
        String language = call.requireParam("language");
        JSONArray scenes = new JSONArray();
        Map<String, JSONObject> components = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, JSONObject>> component : cards.getOrDefault(language, Map.of()).entrySet()) {
            JSONObject componentData = new JSONObject();
            componentData.put("agentData", new JSONArray(new java.util.ArrayList<Object>(component.getValue().values())));
            components.put(component.getKey(), componentData);
        }
        components.putAll(whole.getOrDefault(language, Map.of()));
        if (!components.isEmpty()) {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, JSONObject> component : components.entrySet()) {
                JSONObject item = new JSONObject();
                item.put("componentName", component.getKey());
                item.put("componentData", component.getValue());
                list.add(item);
            }
            JSONObject scene = new JSONObject();
            scene.put("scene", "default");
            scene.put("component", list);
            scenes.add(scene);
        }
        JSONObject data = new JSONObject();
        data.put("data", scenes);
        return data;
    }
}
