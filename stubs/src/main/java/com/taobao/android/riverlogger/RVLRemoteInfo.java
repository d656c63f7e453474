// Stand-in for RiverLogger's remote-debug target: the JS call's JSON parameters name the debug server
// (`url`, a key of this build's own: nothing in the tree names it) and, optionally, the only session id
// whose commands pass (`sessionId`).
package com.taobao.android.riverlogger;

import org.json.JSONObject;

public class RVLRemoteInfo {
    public interface CommandFilter {
        boolean filter(String method, String sessionId);
    }

    public final String url;
    public final CommandFilter commandFilter;

    public RVLRemoteInfo(String url, CommandFilter commandFilter) {
        this.url = url;
        this.commandFilter = commandFilter;
    }

    /** Null when the parameters are not JSON or name no server. */
    public static RVLRemoteInfo parse(String params) {
        try {
            JSONObject json = new JSONObject(params);
            String url = json.optString("url", "");
            if (url.isEmpty()) {
                return null;
            }
            final String session = json.optString("sessionId", null);
            CommandFilter filter = session == null ? null : new CommandFilter() {
                @Override
                public boolean filter(String method, String sessionId) {
                    return sessionId == null || session.equals(sessionId);
                }
            };
            return new RVLRemoteInfo(url, filter);
        } catch (Exception e) {
            return null;
        }
    }
}
