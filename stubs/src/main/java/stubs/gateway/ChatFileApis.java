// Stand-in gateway (stubs.gateway): the files sent in a chat (call name of this build's own, see
// BizChatDocuments.getChatFileList). The files of a chat belong to both of its sides; the list
// answers 20 at a time, newest first, created before "startTime" (ms; -1 = from the newest), to a
// signed-in user who is one of the sides named in "scene" ({"from", "to"}).
package stubs.gateway;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class ChatFileApis implements GatewayApi {
    public static final String CHAT_LIST = "mtop.alibaba.icbu.im.cloud.file.chat.list";
    static final int PAGE_SIZE = 20;

    private final Map<String, List<JSONObject>> chats = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(7000);

    public static ChatFileApis registerAll(GatewayServer gateway) {
        ChatFileApis apis = new ChatFileApis();
        gateway.register(CHAT_LIST, apis);
        return apis;
    }

    /** A file (material type: "file", "image" or "video") sent by one side of the chat at the time given. */
    public long addFile(String sender, String other, String name, String materialType, long createdAt) {
        JSONObject file = new JSONObject();
        long id = nextId.incrementAndGet();
        file.put("id", id);
        file.put("parentId", 1L);
        file.put("nodeName", name);
        file.put("nodeSize", 1024L);
        file.put("materialType", materialType);
        file.put("gmtCreateLong", createdAt);
        file.put("gmtModifiedLong", createdAt);
        file.put("senderNickName", sender);
        List<JSONObject> files = chats.computeIfAbsent(key(sender, other), k -> new CopyOnWriteArrayList<>());
        files.add(file);
        files.sort((a, b) -> Long.compare(b.getLongValue("gmtCreateLong"), a.getLongValue("gmtCreateLong")));
        return id;
    }

    /** The file (node id, folder node id) sent in one of the user's chats, or null. */
    JSONObject fileSeenBy(String userId, long id, long parentId) {
        for (Map.Entry<String, List<JSONObject>> chat : chats.entrySet()) {
            if (!java.util.Arrays.asList(chat.getKey().split("\\|")).contains(userId)) {
                continue;
            }
            for (JSONObject file : chat.getValue()) {
                if (file.getLongValue("id") == id && file.getLongValue("parentId") == parentId) {
                    return new JSONObject(file);
                }
            }
        }
        return null;
    }

    @Override
    public JSONObject call(GatewayCall call) throws GatewayError {
        String user = call.requireUser();
        JSONObject scene = JSON.parseObject(call.requireParam("scene"));
        String from = scene.getString("from");
        String to = scene.getString("to");
        if (!user.equals(from) && !user.equals(to)) {
            throw new GatewayError("FAIL_BIZ_NO_PERMISSION", "not a side of the chat");
        }
        long startTime;
        try {
            startTime = Long.parseLong(call.requireParam("startTime"));
        } catch (NumberFormatException e) {
            throw new GatewayError("FAIL_BIZ_PARAM_ERROR", "not a number: startTime");
        }
        JSONArray page = new JSONArray();
        for (JSONObject file : chats.getOrDefault(key(from, to), new ArrayList<>())) {
            if (page.size() == PAGE_SIZE) {
                break;
            }
            if (startTime < 0 || file.getLongValue("gmtCreateLong") < startTime) {
                page.add(new JSONObject(file));
            }
        }
        JSONObject data = new JSONObject();
        data.put("list", page);
        return data;
    }

    private static String key(String a, String b) {
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }
}
