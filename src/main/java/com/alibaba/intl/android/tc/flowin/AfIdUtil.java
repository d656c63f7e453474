/*
 * Builds a JSON flow id either from the activation singleton (flowType ACTIVATE) or from a launch
 * context. Both variants are stored as a string under the same tracking global parameter key.
 */
package com.alibaba.intl.android.tc.flowin;

import android.alibaba.track.base.BusinessTrackInterface;

import com.alibaba.intl.android.tc.debug.TcLog;

import org.json.JSONObject;

/**
 * Puts the attribution flow id (where the current launch came from) into the tracking's global
 * parameters under "alibaba_flow_id", so every later event carries it.
 */
public class AfIdUtil {

    private static final String UT_GLOBAL_FLOW_ID = "alibaba_flow_id";

    public static void injectActivateAfId(ActivateAfId afId) {
        if (afId == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so null fields are left out of the
            // JSON.
            json.put("flowType", "ACTIVATE");
            json.put("uuid", afId.uuid);
            json.put("launchTime", afId.activateTime);
            json.put("source", afId.source);
            json.put("url", afId.extra);
            json.put("activity", afId.activity);
        } catch (Exception ignored) {
        }
        // Injected even if a put threw, carrying the fields put before it.
        inject(json.toString());
    }

    public static void injectAfId(TcLaunchContext launchContext) {
        if (launchContext == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("flowType", launchContext.flowType);
            json.put("uuid", launchContext.uuid);
            json.put("launchTime", launchContext.launchTime);
            // Only the launch variant has startType, e.g. COLD or HOT.
            json.put("startType", launchContext.startType);
            // Channel goes under "source" and flowInUrl under "url", the same keys as the
            // activation variant.
            json.put("source", launchContext.channel);
            json.put("url", launchContext.flowInUrl);
            json.put("activity", launchContext.activity);
        } catch (Exception ignored) {
        }
        inject(json.toString());
    }

    private static void inject(String afId) {
        TcLog.d("inject afId:" + afId);
        BusinessTrackInterface.getInstance().putGlobalParam(UT_GLOBAL_FLOW_ID, afId);
    }
}
