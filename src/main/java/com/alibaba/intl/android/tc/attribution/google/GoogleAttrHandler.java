/*
 * Attribution handler for Google. It starts the Play install-referrer connection and watches a
 * Google preferences file for a deferred deep link. When the "deeplink" key changes to a non-empty
 * value, the listener records the end time, jumps to the link through RestoreJumper, and then sets
 * the Google preference flag.
 */
package com.alibaba.intl.android.tc.attribution.google;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.tc.attribution.AttributionHandler;
import com.alibaba.intl.android.tc.attribution.RestoreJumper;
import com.alibaba.intl.android.tc.attribution.google.play.PlayInstallReferrer;
import com.alibaba.intl.android.tc.util.TcAttributionRecord;

import unnamed.PreferenceHelper;

public class GoogleAttrHandler extends AttributionHandler {

    private static final String GOOGLE_DPA_PREFS = "google.analytics.deferred.deeplink.prefs";

    private static final String DEEP_LINK = "deeplink";

    private final Application mContext;

    /**
     * Kept in a static final field because SharedPreferences holds its change listeners only
     * weakly. Without this strong reference the listener could be collected and never fire.
     */
    private static final SharedPreferences.OnSharedPreferenceChangeListener PREFS_LISTENER = GoogleAttrHandler::handleAttrData;

    /**
     * Reads the deferred deep link once it is written to the Google prefs and restores it.
     */
    private static void handleAttrData(SharedPreferences sharedPreferences, String key) {
        // Every other key in the file is ignored. A missing value reads as an empty string and is
        // skipped by the check below.
        if (TextUtils.equals(DEEP_LINK, key) && sharedPreferences != null) {
            String redirectLink  = sharedPreferences.getString(key, "");
            if (!TextUtils.isEmpty(redirectLink)) {
                TcAttributionRecord.getInstance().recordAttributeEndTime("FIREBASE_TC");
                RestoreJumper.jump("FIREBASE_TC", redirectLink, null);
                savePpcFromGoogle();
            }

        }
    }

    private static void savePpcFromGoogle() {
        Application mContext = SourcingBase.getInstance().getApplicationContext();
        PreferenceHelper.putBoolean(mContext, "ppc_from_google", true);
    }

    public GoogleAttrHandler() {
        mContext = SourcingBase.getInstance().getApplicationContext();
    }

    @Override
    public void attribute() {
        TcAttributionRecord.getInstance().recordAttributeStartTime("FIREBASE_TC");
        PlayInstallReferrer.startConnection(mContext);
        // The listener fires only on changes made after it is registered, so a link already stored
        // before this call does not trigger a jump here.
        mContext.getSharedPreferences(GOOGLE_DPA_PREFS,
                Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(PREFS_LISTENER);
    }
}
