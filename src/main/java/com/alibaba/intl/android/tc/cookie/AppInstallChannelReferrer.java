package com.alibaba.intl.android.tc.cookie;

import android.content.Context;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.tc.util.TcConstants;
import com.android.installreferrer.api.ReferrerDetails;

import unnamed.PreferenceHelper;

/**
 * Whether the install referrer of each store (Google Play, Huawei AppGallery) was asked for
 * already, kept in the install-referrer preference file so it is asked once per install.
 */
public class AppInstallChannelReferrer {

    private static Context context() {
        return SourcingBase.getInstance().getApplicationContext();
    }

    public static boolean isGpInstallReferrerSetupFinished() {
        return PreferenceHelper.getBooleanFromFile(context(), TcConstants.SP_FILE_INSTALL_REFERRER,
                TcConstants.SP_KEY_GOOGLE_REFERRER_FINISHED, false);
    }

    public static void setGpInstallReferrerSetupFinished() {
        PreferenceHelper.putBooleanInFile(context(), TcConstants.SP_FILE_INSTALL_REFERRER,
                TcConstants.SP_KEY_GOOGLE_REFERRER_FINISHED, true);
    }

    public static void setHwInstallReferrerSetupFinished() {
        PreferenceHelper.putBooleanInFile(context(), TcConstants.SP_FILE_INSTALL_REFERRER,
                TcConstants.SP_KEY_HUAWEI_REFERRER_FINISHED, true);
    }

    /**
     * The Play install referrer string of the answer, "" when it has none.
     */
    public static String getPlayInstallReferrer(ReferrerDetails referrerDetails) {
        String referrer = referrerDetails == null ? null : referrerDetails.getInstallReferrer();
        return referrer == null ? "" : referrer;
    }
}
