/*
 * Copies device identifiers onto Firebase Analytics user properties: the app install id split at
 * offset 30 into two parts, the Google Play ad id and the utdid. Any exception silently skips the
 * remaining steps, and doWork returns null on every path.
 */
package com.alibaba.intl.android.tc.worker;

import android.content.Context;

import com.alibaba.intl.android.tc.cookie.AppInstallInfo;
import com.alibaba.intl.android.tc.debug.TcLog;
import com.alibaba.intl.android.tc.util.TcUtil;
import com.google.firebase.analytics.FirebaseAnalytics;

import unnamed.AppInfoUtils;

public class FirebasePropertiesWorker extends Worker<Void> {

    public final Context appContext;

    public FirebasePropertiesWorker(Context context) {
        this.appContext = context;
    }

    @Override
    public Void doWork() {
        try {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(appContext);
            String appInstallId = AppInstallInfo.getAppInstallId(appContext);
            // Splitting at 30 lets a long install id be carried across appInstallId0 and
            // appInstallId1. Both pieces are logged so the split can be checked.
            String appInstallId0 = TcUtil.splitString(appInstallId, 0, 30);
            String appInstallId1 = TcUtil.splitString(appInstallId, 30);
            String adId = TcUtil.getGooglePlayAdId(appContext);
            TcLog.d("setFirebaseProperties, install id:" + appInstallId + ", adId:" + adId);
            TcLog.d("setFirebaseProperties, install id 0 :" + appInstallId0 + ", appInstallId1:" + appInstallId1);

            //设置Firebase的用户属性，包含`appInstallId0, appInstallId1, adid, utdid`
            firebaseAnalytics.setUserProperty("appInstallId0", appInstallId0);
            firebaseAnalytics.setUserProperty("appInstallId1", appInstallId1);
            firebaseAnalytics.setUserProperty("adid", adId);
            firebaseAnalytics.setUserProperty("utdid", AppInfoUtils.getUtdid(appContext));
        } catch (Exception ignore) {
            // do nothing
        }
        return null;
    }
}
