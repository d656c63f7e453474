// Stand-in gateway (stubs.gateway): the personal cloud disk's calls (names of this build's own, see
// BizChatDocuments). Each signed-in user has a disk of files; the list answers 20 files at a time,
// newest first, created before "startTime" (ms; -1 = from the newest); saving copies a file of any
// disk, or a file sent in one of the user's chats (ChatFileApis), into the signed-in user's own disk
// (code 200), or answers 3001 when it is already there.
// Each disk's files lie in its root folder, a node of its own.
package stubs.gateway;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class CloudDiskApis implements GatewayApi {
    public static final String PERSON_LIST = "mtop.alibaba.icbu.im.cloud.disk.person.list";
    public static final String PERSON_SAVE = "mtop.alibaba.icbu.im.cloud.disk.person.save";
    static final int PAGE_SIZE = 20;

    private final Map<String, List<JSONObject>> disks = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(5000);
    private final Map<String, Long> rootFolders = new ConcurrentHashMap<>();
    private GatewayServer gateway;

    public static CloudDiskApis registerAll(GatewayServer gateway) {
        CloudDiskApis apis = new CloudDiskApis();
        apis.gateway = gateway;
        gateway.register(PERSON_LIST, apis);
        gateway.register(PERSON_SAVE, apis);
        return apis;
    }

    /** A file in the user's disk (its root folder), created at the time given; its node id is returned. */
    public long addFile(String userId, String name, long size, long createdAt) {
        JSONObject file = new JSONObject();
        long root = rootFolders.computeIfAbsent(userId, k -> nextId.incrementAndGet());
        long id = nextId.incrementAndGet();
        file.put("id", id);
        file.put("parentId", root);
        file.put("nodeName", name);
        file.put("nodeSize", size);
        file.put("gmtCreateLong", createdAt);
        file.put("gmtModifiedLong", createdAt);
        file.put("materialType", "file");
        List<JSONObject> disk = disks.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>());
        disk.add(file);
        disk.sort((a, b) -> Long.compare(b.getLongValue("gmtCreateLong"), a.getLongValue("gmtCreateLong")));
        return id;
    }

    /** The names of the files in the user's disk, newest first. */
    public List<String> namesOf(String userId) {
        List<String> names = new ArrayList<>();
        for (JSONObject file : disks.getOrDefault(userId, new ArrayList<>())) {
            names.add(file.getString("nodeName"));
        }
        return names;
    }

    /** The file (node id, folder node id) of the user's own disk, or null. */
    JSONObject fileOf(String userId, long id, long parentId) {
        for (JSONObject file : disks.getOrDefault(userId, new ArrayList<>())) {
            if (file.getLongValue("id") == id && file.getLongValue("parentId") == parentId) {
                return new JSONObject(file);
            }
        }
        return null;
    }

    @Override
    public JSONObject call(GatewayCall call) throws GatewayError {
        String user = call.requireUser();
        if (PERSON_SAVE.equals(call.api)) {
            return save(call, user);
        }
        long startTime = longParam(call, "startTime");
        JSONArray page = new JSONArray();
        for (JSONObject file : disks.getOrDefault(user, new ArrayList<>())) {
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

    private JSONObject save(GatewayCall call, String user) throws GatewayError {
        if (!user.equals(call.param("selfAliId"))) {
            throw new GatewayError("FAIL_BIZ_NO_PERMISSION", "not the signed-in user's disk");
        }
        long id = longParam(call, "id");
        JSONObject source = null;
        for (List<JSONObject> disk : disks.values()) {
            for (JSONObject file : disk) {
                if (file.getLongValue("id") == id) {
                    source = file;
                }
            }
        }
        ChatFileApis chats = source == null ? gateway.api(ChatFileApis.CHAT_LIST) : null;
        if (chats != null) {
            source = chats.fileSeenBy(user, id, longParam(call, "parentId"));
        }
        if (source == null) {
            throw new GatewayError("FILE_NOT_EXIST", "no file " + id);
        }
        JSONObject data = new JSONObject();
        for (JSONObject file : disks.getOrDefault(user, new ArrayList<>())) {
            if (file.getLongValue("id") == id || file.getLongValue("sourceId") == id) {
                data.put("code", 3001);
                return data;
            }
        }
        long copy = addFile(user, source.getString("nodeName"), source.getLongValue("nodeSize"), System.currentTimeMillis());
        for (JSONObject file : disks.get(user)) {
            if (file.getLongValue("id") == copy) {
                file.put("sourceId", id);
            }
        }
        data.put("code", 200);
        return data;
    }

    private static long longParam(GatewayCall call, String name) throws GatewayError {
        try {
            return Long.parseLong(call.requireParam(name));
        } catch (NumberFormatException e) {
            throw new GatewayError("FAIL_BIZ_PARAM_ERROR", "not a number: " + name);
        }
    }
}
