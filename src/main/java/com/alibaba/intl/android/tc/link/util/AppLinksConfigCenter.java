/*
 * A singleton holder for the app-links rules: loadConfig reads the JSON text from Orange and maps
 * it to an AppLinksConfig, and getAppLinksConfig returns what the last mapping stored, null until
 * a load has set a value.
 */
package com.alibaba.intl.android.tc.link.util;

import android.text.TextUtils;

import com.alibaba.intl.android.network.util.JsonMapper;
import com.alibaba.intl.android.tc.debug.TcLog;
import com.alibaba.intl.android.tc.interceptor.pojo.AppLinksConfig;
import com.taobao.orange.OrangeConfig;

/**
 * The app-links rules, from the Orange namespace "tc_app_links_config" (a name of this build's
 * own: the tree names none) as one JSON document {"rules":[...]}.
 */
public class AppLinksConfigCenter {

    static final String NAMESPACE = "tc_app_links_config";

    private static final AppLinksConfigCenter sInstance = new AppLinksConfigCenter();

    /**
     * Volatile so a config mapped on one thread is seen by readers on another.
     */
    private volatile AppLinksConfig mConfig;

    public static AppLinksConfigCenter getInstance() {
        return sInstance;
    }

    public void loadConfig() {
        try {
            String json = OrangeConfig.getInstance().getCustomConfig(NAMESPACE, null);
            // An empty or missing value keeps the previous config instead of clearing it.
            if (!TextUtils.isEmpty(json)) {
                mConfig = JsonMapper.json2pojo(json, AppLinksConfig.class);
            }
        } catch (Throwable t) {
            // Orange or mapping errors are only logged, leaving the previous config in place.
            TcLog.d("AppLinksConfigCenter load failed:" + t);
        }
    }

    public AppLinksConfig getAppLinksConfig() {
        return mConfig;
    }

    private AppLinksConfigCenter() {
    }
}
