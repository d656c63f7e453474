// Stand-in for the ACCS SDK's manager: the app key each environment's channel uses.
package com.taobao.accs;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ACCSManager {
    private static final Map<Integer, String> APP_KEYS = new HashMap<>();

    public static synchronized void setAppkey(Context context, String appKey, int env) {
        APP_KEYS.put(env, appKey);
    }

    public static synchronized String getAppkey(int env) {
        return APP_KEYS.get(env);
    }
}
