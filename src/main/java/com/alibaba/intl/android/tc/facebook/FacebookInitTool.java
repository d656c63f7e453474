package com.alibaba.intl.android.tc.facebook;

import android.app.Application;

import com.alibaba.intl.android.tc.debug.TcLog;
import com.facebook.FacebookSdk;

/**
 * Starts the Facebook SDK with the app id and client token the manifest names
 * (com.facebook.sdk.ApplicationId / ClientToken); the SDK throws when they are missing.
 */
public class FacebookInitTool {

    @SuppressWarnings("deprecation")
    public static void initFbSdk(Application application) {
        if (FacebookSdk.isInitialized()) {
            return;
        }
        FacebookSdk.sdkInitialize(application);
        TcLog.d("Facebook SDK initialized, app id:" + FacebookSdk.getApplicationId());
    }
}
