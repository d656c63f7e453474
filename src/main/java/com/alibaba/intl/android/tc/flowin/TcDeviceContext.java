package com.alibaba.intl.android.tc.flowin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.alibaba.intl.android.tc.attribution.sdk.biz.DeviceSystemInfo;
import com.alibaba.intl.android.tc.cookie.AppInstallInfo;
import com.alibaba.intl.android.tc.debug.TcLog;
import com.alibaba.intl.android.tc.util.TcConstants;
import com.alibaba.intl.android.tc.util.TcPreferences;
import com.alibaba.intl.android.tc.util.TcUtil;
import com.android.installreferrer.api.ReferrerDetails;

/**
 * Device-level fields every attribution report carries: advertising id, Android id, OAID, install
 * time and id, install referrer and the device description. Filled once per process in the
 * background (init does blocking look-ups such as the advertising id).
 */
public class TcDeviceContext {

    /** How long init waits for the OAID provider; a later answer is picked up by the report's late fill. */
    private static final long OAID_TIMEOUT_MS = 3000L;

    public static volatile boolean isInitCompleted;

    public static String adId;
    public static boolean isLimitAdTrackingEnabled;
    public static String umidToken;
    public static String uaToken;
    public static String androidId;
    public static String oaid;
    public static long appFirstInstallTime;
    public static String installReferrer;
    public static String appInstallId;
    public static DeviceSystemInfo deviceInfo = new DeviceSystemInfo();

    public static synchronized void init(Context context) {
        if (isInitCompleted || context == null) {
            return;
        }
        try {
            appInstallId = AppInstallInfo.getAppInstallId(context);
            androidId = TcUtil.getAndroidId(context);
            if (TextUtils.isEmpty(oaid)) {
                oaid = TcOaidStore.loadBlocking(context, OAID_TIMEOUT_MS);
            }
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appFirstInstallTime = packageInfo.firstInstallTime;
        } catch (Exception e) {
            TcLog.d("TcDeviceContext init failed:" + e);
        }
        readAdvertisingInfo(context);
        deviceInfo.initBaseDeviceInfo(context);
        isInitCompleted = true;
    }

    /**
     * The advertising id and its limit-tracking flag, through the ads identifier library when it
     * is there; the last values read are kept in the preferences for starts where it answers
     * nothing.
     */
    private static void readAdvertisingInfo(Context context) {
        try {
            Object info = TcUtil.invokeStaticMethod("com.google.android.gms.ads.identifier.AdvertisingIdClient",
                    "getAdvertisingIdInfo", new Class[]{Context.class}, context);
            adId = (String) TcUtil.invokeInstanceMethod(info, "getId", null);
            isLimitAdTrackingEnabled = Boolean.TRUE.equals(
                    TcUtil.invokeInstanceMethod(info, "isLimitAdTrackingEnabled", null));
            TcPreferences.putString(context, TcConstants.SP_KEY_AD_ID, adId);
            TcPreferences.putBoolean(context, TcConstants.SP_KEY_AD_LIMIT_TRACK, isLimitAdTrackingEnabled);
        } catch (Throwable t) {
            adId = TcPreferences.getString(context, TcConstants.SP_KEY_AD_ID);
            isLimitAdTrackingEnabled = TcPreferences.getBoolean(context, TcConstants.SP_KEY_AD_LIMIT_TRACK);
        }
    }

    /**
     * The Play install referrer answer: its referrer string and its click/install times.
     */
    public static void putReferrerInfo(ReferrerDetails details) {
        if (details == null) {
            return;
        }
        installReferrer = details.getInstallReferrer();
        deviceInfo.setReferrerDetails(details);
    }
}
