// Stand-in gateway (stubs.gateway): the product favorite-group APIs (query, create, add to a group,
// delete items). Each buyer (aliId) has named groups holding product entities; group id "" means the
// buyer's default group, the first one created.
package stubs.gateway;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class ProductApis implements GatewayApi {
    public static final String QUERY_GROUPS = "mtop.alibaba.icbu.accio.favoritegroup.querygroups";
    public static final String CREATE_GROUP = "mtop.alibaba.icbu.accio.favoritegroup.creategroup";
    public static final String ADD_TO_GROUP = "mtop.alibaba.icbu.accio.favoritegroup.addtogroup";
    public static final String DELETE_ITEMS = "mtop.alibaba.icbu.accio.favoritegroup.deleteitems";

    static void registerAll(GatewayServer gateway) {
        ProductApis favorites = new ProductApis();
        for (String name : new String[]{QUERY_GROUPS, CREATE_GROUP, ADD_TO_GROUP, DELETE_ITEMS}) {
            gateway.register(name, favorites);
        }
    }

    private static final class Group {
        final String id;
        final String name;
        final Map<String, JSONObject> items = new LinkedHashMap<>();

        Group(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final Map<String, List<Group>> groupsByBuyer = new LinkedHashMap<>();
    private final AtomicLong ids = new AtomicLong();

    /** Entity ids in the buyer's group ("" = default group). */
    public synchronized List<String> items(String aliId, String groupId) {
        Group group = find(aliId, groupId);
        return group == null ? new ArrayList<>() : new ArrayList<>(group.items.keySet());
    }

    @Override
    public synchronized JSONObject call(GatewayCall call) throws GatewayError {
        String aliId = call.requireParam("aliId");
        List<Group> groups = groupsByBuyer.computeIfAbsent(aliId, k -> new ArrayList<>());
        JSONObject data = new JSONObject();
        switch (call.api) {
            case QUERY_GROUPS: {
                JSONArray list = new JSONArray();
                for (Group group : groups) {
                    JSONObject row = new JSONObject();
                    row.put("groupId", group.id);
                    row.put("name", group.name);
                    row.put("itemCount", group.items.size());
                    row.put("isDefault", group == groups.get(0));
                    list.add(row);
                }
                JSONObject result = new JSONObject();
                result.put("groups", list);
                data.put("data", result);
                return data;
            }
            case CREATE_GROUP: {
                String name = call.requireParam("name").trim();
                for (Group group : groups) {
                    if (group.name.equalsIgnoreCase(name)) {
                        throw new GatewayError("FAIL_BIZ_GROUP_NAME_EXISTS", "a list with this name exists");
                    }
                }
                Group group = new Group(String.valueOf(ids.incrementAndGet()), name);
                groups.add(group);
                JSONObject result = new JSONObject();
                result.put("groupId", group.id);
                result.put("name", group.name);
                data.put("data", result);
                return data;
            }
            case ADD_TO_GROUP: {
                Group group = find(aliId, call.param("groupId"));
                if (group == null) {
                    throw new GatewayError("FAIL_BIZ_GROUP_NOT_FOUND", "no such list");
                }
                for (JSONObject entity : entities(call.requireParam("favorites"))) {
                    group.items.put(entity.getString("entityId"), entity);
                }
                data.put("data", true);
                return data;
            }
            default: {
                // DELETE_ITEMS: the entities leave every list of the buyer.
                for (JSONObject entity : entities(call.requireParam("items"))) {
                    for (Group group : groups) {
                        group.items.remove(entity.getString("entityId"));
                    }
                }
                data.put("data", true);
                return data;
            }
        }
    }

    private Group find(String aliId, String groupId) {
        List<Group> groups = groupsByBuyer.get(aliId);
        if (groups == null || groups.isEmpty()) return null;
        if (groupId == null || groupId.isEmpty()) return groups.get(0);
        for (Group group : groups) {
            if (group.id.equals(groupId)) return group;
        }
        return null;
    }

    private static List<JSONObject> entities(String raw) throws GatewayError {
        List<JSONObject> out = new ArrayList<>();
        JSONArray array;
        try {
            array = JSON.parseArray(raw);
        } catch (RuntimeException e) {
            throw new GatewayError("FAIL_BIZ_PARAM_INVALID", "not a JSON array");
        }
        for (Object item : array) {
            if (!(item instanceof JSONObject) || ((JSONObject) item).getString("entityId") == null) {
                throw new GatewayError("FAIL_BIZ_PARAM_INVALID", "entity without entityId");
            }
            out.add((JSONObject) item);
        }
        return out;
    }
}
