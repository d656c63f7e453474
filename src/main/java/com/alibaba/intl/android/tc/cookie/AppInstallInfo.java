package com.alibaba.intl.android.tc.cookie;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.intl.android.tc.util.TcPreferences;

import java.util.UUID;

/**
 * The id of this install of the app: made on first use and kept in the traffic center's
 * preferences, so it stays the same until the app is installed again (or its data cleared).
 */
public class AppInstallInfo {

    public static synchronized String getAppInstallId(Context context) {
        String installId = TcPreferences.getString(context, TcPreferences.SP_KEY_APP_INSTALL_ID);
        if (TextUtils.isEmpty(installId)) {
            installId = UUID.randomUUID().toString();
            TcPreferences.putString(context, TcPreferences.SP_KEY_APP_INSTALL_ID, installId);
        }
        return installId;
    }
}
