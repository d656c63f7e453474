// Stand-in gateway (stubs.gateway): login sessions, sid -> user id. Sign-in APIs open them.
package stubs.gateway;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Sessions {
    private final Map<String, String> userBySid = new ConcurrentHashMap<>();

    public String open(String userId) {
        String sid = UUID.randomUUID().toString().replace("-", "");
        userBySid.put(sid, userId);
        return sid;
    }

    public String userOf(String sid) {
        return sid == null ? null : userBySid.get(sid);
    }

    /** Ends every session of the user. */
    public void closeAll(String userId) {
        userBySid.values().removeIf(userId::equals);
    }

    public void close(String sid) {
        if (sid != null) {
            userBySid.remove(sid);
        }
    }
}
