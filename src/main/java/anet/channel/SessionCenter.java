// Stand-in for the network SDK's session center: one per channel configuration (app key and
// environment); it would open connections to hosts ahead of their requests. Nothing here connects:
// a host asked for is kept as pre-built, and registered session infos are kept by host. It lives
// with the app's sources because it takes the app's unnamed SessionInfo.
package anet.channel;

import android.net.Uri;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.SessionInfo;

public class SessionCenter {
    private static final Map<String, SessionCenter> INSTANCES = new ConcurrentHashMap<>();

    private final Set<String> preBuiltHosts = ConcurrentHashMap.newKeySet();
    private final Map<String, SessionInfo> sessionInfos = new ConcurrentHashMap<>();

    public static SessionCenter getInstance(b config) {
        String key = config.getAppkey() + "|" + config.getEnv();
        return INSTANCES.computeIfAbsent(key, k -> new SessionCenter());
    }

    /** Asks for a session to the url's host (type: which kind of session, timeout in ms). */
    public void get(Uri url, int type, long timeout) {
        if (url != null && url.getHost() != null) {
            preBuiltHosts.add(url.getHost());
        }
    }

    public void registerSessionInfo(SessionInfo info) {
        if (info != null && info.host != null) {
            sessionInfos.put(info.host, info);
        }
    }
}
