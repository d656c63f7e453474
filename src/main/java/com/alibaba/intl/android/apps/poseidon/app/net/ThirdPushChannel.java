/*
 * Registers the GCM push channel through Agoo when the app config enables GMS push, and reports
 * push-related events to business tracking. Registration failures and third-party push messages go
 * to trackContent, which sends a businessCommitEvent custom event. Notification routes
 * additionally send a click event on page_push. Tracking is skipped in debug runtime contexts, and
 * the public methods catch exceptions thrown by registration and tracking.
 */
package com.alibaba.intl.android.apps.poseidon.app.net;

import android.alibaba.support.analytics.UTPageTrackInfo;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.app.Application;
import android.content.Context;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.apps.poseidon.config.AppConfigFactory;

import java.util.HashMap;

import org.android.agoo.gcm.GcmRegister;

public class ThirdPushChannel {

    public static final String PROJECT_NUMBER = "YOUR_PROJECT_NUMBER";
    public static final String MOBILESDK_APP_ID = "YOUR_MOBILESDK_APP_ID";

    /**
     * A failed registration is not rethrown; the exception class name is tracked under GCMPushInit
     * instead.
     */
    public static void initGCMPushChannel(Context context, String projectNumber,
                                          String appId) {
        try {
            GcmRegister.register(context, projectNumber, appId);
        } catch (Throwable tr) {
            trackContent("GCMPushInit", tr.getClass().getName());
        }
    }

    /**
     * Uses the project number and app id constants above; nothing happens when GMS push is
     * disabled in the app config.
     */
    public static void initThirdPushChannel(Application application) {
        boolean gmsPushEnabled = AppConfigFactory.getConfig().isGmsPushEnabled();
        if (gmsPushEnabled) {
            initGCMPushChannel(application, PROJECT_NUMBER, MOBILESDK_APP_ID);
        }
    }

    /**
     * Sends nothing in a debug runtime context or when no tracking instance exists; every event
     * carries businessName "trackContent".
     */
    private static void trackContent(String trackType, String content) {
        if (!SourcingBase.getInstance().getRuntimeContext().isDebug()) {
            BusinessTrackInterface businessTrackInterface = BusinessTrackInterface.getInstance();
            if (businessTrackInterface != null) {
                TrackMap trackMap = new TrackMap();
                trackMap.put("trackType", trackType);
                trackMap.put("content", content);
                trackMap.put("businessName", "trackContent");
                businessTrackInterface.sendCustomEvent("businessCommitEvent", trackMap);
            }
        }
    }

    /**
     * Both values must be non-null. Content looks like "id:42|source:vendorA", and tracking
     * exceptions are swallowed.
     */
    public static void trackThirdPushChannelMsg(String vendorName, String msgId) {
        if (vendorName != null && msgId != null) {
            try {
                trackContent("thirdPushChannel", "id:" + msgId + "|source:" + vendorName);
            } catch (Throwable tr) {
            }
        }
    }

    public static void trackThirdPushNotifyMsg(String vendorName, String msgId,
                                               String msgChannelType) {
        // Only vendorName and msgId are checked for null. A null msgChannelType still passes and
        // appears as "null" in the content string and as a null map value.
        if (vendorName != null && msgId != null) {
            try {
                trackContent("thirdPushNotifyRoute", "id:" + msgId + "|source:" + vendorName + "|msgType:" + msgChannelType);
                HashMap<String,String> map = new HashMap<>(3);
                map.put("msgId", msgId);
                map.put("source", vendorName);
                map.put("msgType", msgChannelType);
                BusinessTrackInterface.getInstance().trackClick(new UTPageTrackInfo("page_push"), "vendor_offline", vendorName, map, true);
            } catch (Throwable tr) {
            }
        }
    }
}
