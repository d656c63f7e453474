// Stand-in for RiverLogger's inspector: no debug domains are registered here, so an incoming command is
// only logged, as is a reconnect.
package com.taobao.android.riverlogger.inspector;

import android.util.Log;

import org.json.JSONObject;

public final class Inspector {
    private Inspector() {
    }

    public static void handleCommand(String method, int id, String sessionId, JSONObject params) {
        Log.d("RiverLogger", "no inspector domain for " + method + " (id " + id + ")");
    }

    public static void onReconnect() {
        Log.d("RiverLogger", "remote channel reconnected");
    }
}
