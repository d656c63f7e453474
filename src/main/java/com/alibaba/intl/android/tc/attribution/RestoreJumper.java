/*
 * Performs the restore jump after an install is attributed to a channel. jump records the URL's
 * parameters through InstallAttribution and sends a success event with timing values from
 * TcAttributionRecord. It then rewrites the URL so internalType is install and persists it with a
 * restore time. Last, it sets a persisted flag that makes every later jump return at once.
 */
package com.alibaba.intl.android.tc.attribution;

import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.tc.util.TcAttributionRecord;
import com.alibaba.intl.android.tc.util.TcPreferences;
import com.alibaba.intl.android.tc.util.TcUtil;
import com.alibaba.intl.android.tc.util.TrafficLandingPreReqUtil;

import unnamed.PreferenceHelper;

/**
 * Stores the attributed url for the restore jump, once per install.
 */
public class RestoreJumper {

    // flag represents that attribution is worked already.
    private static final String ATTRIBUTION_JUMP_FLAG = "attribution_jump_flag";

    /**
     * These are the keys under which jump writes the channel name and URL into the bundle.
     */
    private static final String BUNDLE_ATTRIBUTION_NAME = "attribution_name";
    private static final String BUNDLE_ATTRIBUTION_URL = "attribution_url";

    /**
     * Holds the restore jump url persistently together with the restore time.
     *
     * @return always true
     */
    private static boolean holdRestoreJumpIfNeed(String url) {
        // pre-request traffic landing data for the url
        TrafficLandingPreReqUtil.preReqTrafficAcceptData(url);

        // The time is SystemClock.elapsedRealtime, measured since boot, so it only compares with
        // readings taken during the same boot.
        PreferenceHelper.putString(SourcingBase.getInstance().getApplicationContext(), "key_restore_launch_url", url);
        TcPreferences.putLong(SourcingBase.getInstance().getApplicationContext(),
                "key_attribute_url_restore_time", SystemClock.elapsedRealtime());
        return true;
    }

    private static boolean isAttrJumped() {
        // The flag defaults to false, so a fresh install or cleared preferences allows one jump.
        return PreferenceHelper.getBoolean(SourcingBase.getInstance().getApplicationContext(), ATTRIBUTION_JUMP_FLAG, false);
    }

    public static void jump(String attribution, String url, Bundle attributionBundle) {
        if (isAttrJumped()) {
            return;
        }
        Bundle bundle = attributionBundle;
        if (bundle == null) {
            bundle = new Bundle();
        }
        // When the caller passes a bundle, these entries are written into that same object.
        bundle.putString(BUNDLE_ATTRIBUTION_NAME, attribution);
        bundle.putString(BUNDLE_ATTRIBUTION_URL, url);

        // The parameters and the success event use the URL as received, before internalType is
        // rewritten.
        InstallAttribution.saveAttributeUrlParams(url);

        trackAttributeSuccess(attribution, url);

        // over writes internal type with install
        if (!url.contains("internalType=install")) {
            Uri uri = Uri.parse(url);
            Uri.Builder builder = uri.buildUpon().clearQuery();
            for (String name : uri.getQueryParameterNames()) {
                if (!"internalType".equals(name)) {
                    for (String value : uri.getQueryParameters(name)) {
                        builder.appendQueryParameter(name, value);
                    }
                }
            }
            builder.appendQueryParameter("internalType", "install");
            url = builder.build().toString();
        }

        // The flag is set only after the URL is stored, so an exception before this point leaves
        // the jump able to run again.
        holdRestoreJumpIfNeed(url);
        markAttrJumped();
        // release when attribution work is done
        TcAttributionRecord.getInstance().release();
    }

    private static void markAttrJumped() {
        PreferenceHelper.putBoolean(SourcingBase.getInstance().getApplicationContext(), ATTRIBUTION_JUMP_FLAG, true);
    }

    private static void trackAttributeSuccess(String attribution, String url) {
        // Channel, url and current page are always sent; timing values of zero or less are left
        // out of the event.
        TrackMap trackMap = new TrackMap();
        trackMap.addMap("channel_name", attribution);
        trackMap.addMap("url", url);
        trackMap.put("current_page", TcUtil.getCurrentPage());

        // These timing reads happen before jump calls release on TcAttributionRecord.
        long initTime = TcAttributionRecord.getInstance().getAttributeInitTime(attribution);
        if (initTime > 0) {
            trackMap.put("init_time", String.valueOf(initTime));
        }

        long requestWorkWaitTime = TcAttributionRecord.getInstance().getRequestWorkWaitTime(attribution);
        if (requestWorkWaitTime > 0) {
            trackMap.put("request_wait_time", String.valueOf(requestWorkWaitTime));
        }

        long mtopWorkWaitTime = TcAttributionRecord.getInstance().getMtopWorkWaitTime(attribution);
        if (mtopWorkWaitTime > 0) {
            trackMap.put("mtop_wait_time", String.valueOf(mtopWorkWaitTime));
        }

        long mtopWorkCostTime = TcAttributionRecord.getInstance().getMtopWorkCostTime(attribution);
        if (mtopWorkCostTime > 0) {
            trackMap.put("mtop_cost_time", String.valueOf(mtopWorkCostTime));
        }

        long attributeCostTime = TcAttributionRecord.getInstance().getAttributeCostTime(attribution);
        if (attributeCostTime > 0) {
            trackMap.put("attribute_cost_time", String.valueOf(attributeCostTime));
        }

        MonitorTrackInterface.getInstance().sendCustomEvent("RestoreJumper", trackMap);
    }

}
