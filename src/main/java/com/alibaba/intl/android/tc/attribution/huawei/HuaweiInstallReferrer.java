/*
 * Reads the install referrer that Huawei AppGallery exposes through a content provider, keyed by
 * this app's package name. A non-empty result is cached in preferences, so later calls return it
 * without a query. After each query attempt, Huawei referrer setup is marked finished. The query
 * takes the first row and prefers the track id column, falling back to the extended referrer
 * column. It also reports the row's timing columns in a monitor event.
 */
package com.alibaba.intl.android.tc.attribution.huawei;

import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.intl.android.tc.cookie.AppInstallChannelReferrer;
import com.alibaba.intl.android.tc.debug.TcLog;

import unnamed.PreferenceHelper;

public class HuaweiInstallReferrer {

    private static final String REFERRER_PROVIDER_URI = "content://com.huawei.appmarket.commondata/item/5";

    /**
     * Column positions in the provider's cursor. Position 0 is not read here.
     */
    private static final int INDEX_ENTER_AG_TIME = 1;
    private static final int INDEX_INSTALLED_FINISH_TIME = 2;
    private static final int INDEX_START_DOWNLOAD_TIME = 3;
    private static final int INDEX_TRACK_ID = 4;
    private static final int INDEX_REFERRER_EX = 5;

    public static String getReferrer(Context context) {
        String referrer = PreferenceHelper.getString(context, "_sp_huawei_ag_referrer_key");
        if (!TextUtils.isEmpty(referrer)) {
            return referrer;
        }

        referrer = queryReferrerFromAppGallery(context);
        // Marked finished even when the query failed or returned nothing. An empty result is not
        // cached, so the next call queries again.
        AppInstallChannelReferrer.setHwInstallReferrerSetupFinished();

        if (!TextUtils.isEmpty(referrer)) {
            PreferenceHelper.putString(context, "_sp_huawei_ag_referrer_key", referrer);
        }

        return referrer;
    }

    private static String queryReferrerFromAppGallery(Context context) {
        String referrer = null;
        Cursor cursor = null;
        Uri appGalleryUri = Uri.parse(REFERRER_PROVIDER_URI);
        ContentResolver resolver = context.getContentResolver();
        String pkg = context.getPackageName();
        String[] selectionArgs = {pkg};
        try {
            // The package name is passed only as a selection argument, with a null selection and
            // projection.
            cursor = resolver.query(appGalleryUri, null, null, selectionArgs, null);
            if(cursor != null){
                cursor.moveToFirst();

                // track id first, extended referrer as fallback
                referrer = cursor.getString(INDEX_TRACK_ID);
                if (TextUtils.isEmpty(referrer)) {
                    // An empty track id falls back to the extended referrer. If both are empty,
                    // the result stays empty and is not cached by getReferrer.
                    referrer = cursor.getString(INDEX_REFERRER_EX);
                }
                TcLog.d("HuaweiAttrHandler referrer:" + referrer);

                // report enterAgTime, installTime, downloadTime
                TrackMap logMap = new TrackMap();
                logMap.put("enterAgTime", cursor.getString(INDEX_ENTER_AG_TIME));
                logMap.put("downloadTime", cursor.getString(INDEX_START_DOWNLOAD_TIME));
                logMap.put("installTime", cursor.getString(INDEX_INSTALLED_FINISH_TIME));
                logMap.put("trackId", cursor.getString(INDEX_TRACK_ID));
                logMap.put("referrer", cursor.getString(INDEX_REFERRER_EX));
                MonitorTrackInterface.getInstance().sendCustomEvent("HuaweiInstallReferrer", logMap);
            }else{
                TcLog.d("HuaweiAttrHandler referrer is null");
            }
            // The normal return happens here, and the finally block still closes the cursor.
            return referrer;
        } catch (Exception e) {
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception ignored) {
            }
        }

        // Reached only after an exception. It returns whatever referrer was assigned before the
        // failure, for example the track id if a logging read threw.
        return referrer;
    }
}
