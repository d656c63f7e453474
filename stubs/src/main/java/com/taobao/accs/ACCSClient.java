// Stand-in for the ACCS SDK client of one configuration tag. There is no persistent channel in
// this build, so the client is never connected; it keeps the bound user.
package com.taobao.accs;

import java.util.HashMap;
import java.util.Map;

public class ACCSClient {

    private static final Map<String, ACCSClient> CLIENTS = new HashMap<>();

    private final String tag;
    private volatile String boundUserId;

    private ACCSClient(String tag) {
        this.tag = tag;
    }

    public static synchronized ACCSClient getAccsClient(String tag) {
        String key = tag == null ? "default" : tag;
        ACCSClient client = CLIENTS.get(key);
        if (client == null) {
            client = new ACCSClient(key);
            CLIENTS.put(key, client);
        }
        return client;
    }

    public void bindUser(String userId) {
        boundUserId = userId;
    }

    public void unbindUser() {
        boundUserId = null;
    }

    public boolean isAccsConnected() {
        return false;
    }

    public boolean isNetworkReachable() {
        return false;
    }
}
