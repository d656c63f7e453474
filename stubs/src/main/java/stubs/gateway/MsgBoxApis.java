// Stand-in gateway (stubs.gateway): the message box's notification calls (names of this build's own,
// see BizMessageBox). Each signed-in user has a list of notifications, newest first, each drawn with a
// named card template; a page is pageSize notifications from pageIndex * pageSize, and carries the
// templates its notifications use. Marking read changes the stored status; an unknown id fails.
package stubs.gateway;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MsgBoxApis implements GatewayApi {
    public static final String LIST = "mtop.alibaba.icbu.msgbox.notification.list";
    public static final String READ = "mtop.alibaba.icbu.msgbox.notification.read";
    public static final String READ_ALL = "mtop.alibaba.icbu.msgbox.notification.readAll";

    private final Map<String, List<JSONObject>> byUser = new ConcurrentHashMap<>();
    private final Map<String, String> templates = new ConcurrentHashMap<>();

    public static MsgBoxApis registerAll(GatewayServer gateway) {
        MsgBoxApis apis = new MsgBoxApis();
        gateway.register(LIST, apis);
        gateway.register(READ, apis);
        gateway.register(READ_ALL, apis);
        return apis;
    }

    /** A card template notifications can be drawn with. */
    public void addTemplate(String name, String body) {
        templates.put(name, body);
    }

    /** A new unread notification of the type for the user (it comes first in the list); its id is returned. */
    public String addNotification(String userId, String type, String templateName, String title) {
        List<JSONObject> list = byUser.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>());
        String id = "n" + userId + "-" + (list.size() + 1);
        JSONObject item = new JSONObject();
        item.put("id", id);
        item.put("type", type);
        item.put("templateName", templateName);
        item.put("title", title);
        item.put("status", "UNREAD");
        list.add(0, item);
        return id;
    }

    /** The stored status of the user's notification (READ or UNREAD), null for an unknown id. */
    public String statusOf(String userId, String id) {
        JSONObject item = find(userId, id);
        return item == null ? null : item.getString("status");
    }

    @Override
    public JSONObject call(GatewayCall call) throws GatewayError {
        String user = call.requireUser();
        List<JSONObject> list = byUser.getOrDefault(user, new ArrayList<>());
        JSONObject data = new JSONObject();
        switch (call.api) {
            case LIST: {
                int pageIndex = intParam(call, "pageIndex");
                int pageSize = intParam(call, "pageSize");
                if (pageIndex < 0 || pageSize <= 0) {
                    throw new GatewayError("FAIL_BIZ_PARAM_ERROR", "bad page " + pageIndex + "/" + pageSize);
                }
                JSONArray items = new JSONArray();
                Map<String, JSONObject> used = new LinkedHashMap<>();
                for (int i = pageIndex * pageSize; i < Math.min(list.size(), (pageIndex + 1) * pageSize); i++) {
                    JSONObject stored = list.get(i);
                    JSONObject item = new JSONObject();
                    item.put("id", stored.getString("id"));
                    item.put("templateName", stored.getString("templateName"));
                    item.put("data", new JSONObject(stored));
                    items.add(item);
                    String name = stored.getString("templateName");
                    if (templates.containsKey(name) && !used.containsKey(name)) {
                        JSONObject template = new JSONObject();
                        template.put("name", name);
                        template.put("template", templates.get(name));
                        used.put(name, template);
                    }
                }
                JSONObject content = new JSONObject();
                content.put("itemList", items);
                data.put("content", content);
                data.put("sharedTemplates", new JSONArray(new ArrayList<Object>(used.values())));
                return data;
            }
            case READ: {
                JSONObject item = find(user, call.requireParam("messageId"));
                if (item == null) {
                    throw new GatewayError("MESSAGE_NOT_EXIST", "no notification " + call.param("messageId"));
                }
                item.put("status", "READ");
                data.put("success", true);
                return data;
            }
            default: {
                String type = call.requireParam("messageType");
                for (JSONObject item : list) {
                    if (type.equals(item.getString("type"))) {
                        item.put("status", "READ");
                    }
                }
                data.put("success", true);
                return data;
            }
        }
    }

    private JSONObject find(String userId, String id) {
        for (JSONObject item : byUser.getOrDefault(userId, new ArrayList<>())) {
            if (item.getString("id").equals(id)) {
                return item;
            }
        }
        return null;
    }

    private static int intParam(GatewayCall call, String name) throws GatewayError {
        try {
            return Integer.parseInt(call.requireParam(name));
        } catch (NumberFormatException e) {
            throw new GatewayError("FAIL_BIZ_PARAM_ERROR", "not a number: " + name);
        }
    }
}
