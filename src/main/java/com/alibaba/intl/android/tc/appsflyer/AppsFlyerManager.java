/*
 * Wraps the AppsFlyer SDK in a lazily created, process-wide singleton that starts attribution
 * tracking once and caches the device's AppsFlyer ID. initialize must succeed before
 * getAppsFlyerId returns anything but null. After that, the cached ID is returned, and it is
 * fetched from the SDK again while it is still empty. Conversion and attribution callbacks are
 * only logged.
 */
package com.alibaba.intl.android.tc.appsflyer;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.intl.android.tc.debug.TcLog;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.Map;

public class AppsFlyerManager {
    private static final String TAG = "AppsFlyerManager";
    private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    /**
     * Volatile so that the double-checked locking in getInstance gives other threads a fully
     * constructed instance.
     */
    private static volatile AppsFlyerManager sInstance;

    private String mAppsFlyerId;
    private boolean isInitialized = false;

    private AppsFlyerManager() {
    }

    public static AppsFlyerManager getInstance() {
        if (sInstance == null) {
            synchronized (AppsFlyerManager.class) {
                if (sInstance == null) {
                    sInstance = new AppsFlyerManager();
                }
            }
        }
        return sInstance;
    }

    public String getAppsFlyerId(Context context) {
        if (!isInitialized) {
            TcLog.d("AppsFlyerManager SDK not initialized");
            return null;
        }
        // If initialize cached a null or empty ID, each call that has a context asks the SDK
        // again, so the value can fill in later. With a null context the cached value is returned
        // as it is.
        if (TextUtils.isEmpty(mAppsFlyerId) && context != null) {
            mAppsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
            TcLog.d("AppsFlyerManager retry get AppsFlyer ID: " + mAppsFlyerId);
        }
        return mAppsFlyerId;
    }

    public void initialize(Application application) {
        if (isInitialized) {
            TcLog.d("AppsFlyerManager already initialized");
            return;
        }
        
        try {
            TcLog.d("AppsFlyerManager start initialize");
            // These callbacks only log. Conversion and attribution data are not stored or passed
            // anywhere by this class.
            AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {

                @Override
                public void onConversionDataSuccess(Map<String, Object> conversionData) {
                    TcLog.d("AppsFlyerManager onConversionDataSuccess: " + conversionData);
                }

                @Override
                public void onConversionDataFail(String errorMessage) {
                    TcLog.d("AppsFlyerManager onConversionDataFail: " + errorMessage);
                }

                @Override
                public void onAppOpenAttribution(Map<String, String> attributionData) {
                    TcLog.d("AppsFlyerManager onAppOpenAttribution: " + attributionData);
                }

                @Override
                public void onAttributionFailure(String errorMessage) {
                    TcLog.d("AppsFlyerManager onAttributionFailure: " + errorMessage);
                }
            };

            // init runs before start, and the ID is read only after both. isInitialized is set
            // last, so any exception leaves the manager uninitialized and a later initialize call
            // retries from the beginning.
            AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionListener, application);
            AppsFlyerLib.getInstance().start(application);
            
            mAppsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(application);
            TcLog.d("AppsFlyerManager AppsFlyer ID: " + mAppsFlyerId);
            
            isInitialized = true;
            TcLog.d("AppsFlyerManager initialize success");
        } catch (Exception e) {
            TcLog.d("AppsFlyerManager initialize failed: " + e.getMessage());
        }
    }
}
