package com.alibaba.intl.android.tc.util;

import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.android.sourcingbase.SourcingBase;

import unnamed.PreferenceHelper;

/**
 * The new-user zone page an attributed install lands on. Its URL is the restored launch URL
 * (RestoreJumper keeps it under "key_restore_launch_url"); the install page is the same URL marked
 * "internalType=install".
 */
public class NewZonePageUtil {

    private static final String KEY_INTERNAL_TYPE = "internalType";
    private static final String INSTALL = "install";
    private static final String KEY_RE_WAKE_SHOWN = "key_new_zone_re_wake_shown";

    private static String restoredUrl() {
        return PreferenceHelper.getString(SourcingBase.getInstance().getApplicationContext(),
                TcConstants.SP_KEY_RESTORE_LAUNCH_URL);
    }

    /**
     * @return the URL marked as the install page, null for an empty URL
     */
    public static String getNewZoneUrlWithInstallPage(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        if (url.contains(KEY_INTERNAL_TYPE + "=" + INSTALL)) {
            return url;
        }
        return Uri.parse(url).buildUpon().appendQueryParameter(KEY_INTERNAL_TYPE, INSTALL).build().toString();
    }

    /**
     * @return the restored URL without the install-page mark, null when none was restored
     */
    public static String getNewZoneUrlWithOutInstallPage() {
        String url = restoredUrl();
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String name : uri.getQueryParameterNames()) {
            if (!KEY_INTERNAL_TYPE.equals(name)) {
                for (String value : uri.getQueryParameters(name)) {
                    builder.appendQueryParameter(name, value);
                }
            }
        }
        return builder.build().toString();
    }

    /**
     * A re-woken install shows its install page once: true while a URL was restored and the page
     * was not shown again yet.
     */
    public static boolean needReWakeInstallPage() {
        return !TextUtils.isEmpty(restoredUrl())
                && !PreferenceHelper.getBoolean(SourcingBase.getInstance().getApplicationContext(), KEY_RE_WAKE_SHOWN, false);
    }

    public static String getNewZoneUrlReWakePage() {
        PreferenceHelper.putBoolean(SourcingBase.getInstance().getApplicationContext(), KEY_RE_WAKE_SHOWN, true);
        return getNewZoneUrlWithInstallPage(restoredUrl());
    }
}
