// Stand-in for UT's web user-track plugin (com.ut.mini.core.WVUserTrack): "toUT2" hands the page's
// event fields (a JSON object) to the default UT tracker; other actions are unknown.
package com.ut.mini.core;

import android.taobao.windvane.jsbridge.WVApiPlugin;
import android.taobao.windvane.jsbridge.WVCallBackContext;

public class WVUserTrack extends WVApiPlugin {
    @Override
    public boolean execute(String action, String params, WVCallBackContext callback) {
        if ("toUT2".equals(action)) {
            toUT2(params, callback);
            return true;
        }
        return false;
    }

    public void toUT2(String params, WVCallBackContext callback) {
        java.util.Map<String, String> hit = new java.util.HashMap<>();
        try {
            org.json.JSONObject object = new org.json.JSONObject(params);
            java.util.Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                hit.put(key, object.optString(key));
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.error();
            }
            return;
        }
        com.ut.mini.UTAnalytics.getInstance().getDefaultTracker().send(hit);
        if (callback != null) {
            callback.success();
        }
    }
}
