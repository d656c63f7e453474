package unnamed;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Merges the package list with the rollback list into the update messages for the offline
 * packages: one "name@version" per package, where a rollback entry's version wins over the
 * package list's. Entries without a name or version are skipped; the result is sorted by name.
 */
public class MergeConfigParser {

    public static List<String> merge(JSONObject config) {
        Map<String, String> versions = new TreeMap<>();
        putAll(versions, config == null ? null : config.getJSONObject("packageConfig"));
        putAll(versions, config == null ? null : config.getJSONObject("rollbackConfig"));
        List<String> messages = new ArrayList<>();
        for (Map.Entry<String, String> entry : versions.entrySet()) {
            messages.add(entry.getKey() + "@" + entry.getValue());
        }
        return messages;
    }

    private static void putAll(Map<String, String> versions, JSONObject part) {
        if (part == null) {
            return;
        }
        for (String name : part.keySet()) {
            String version = part.getString(name);
            if (name != null && !name.isEmpty() && version != null && !version.isEmpty()) {
                versions.put(name, version);
            }
        }
    }
}
