package com.alibaba.hermes.im.customtabs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Opens web pages in a browser's custom tab over the screen that made it. It is valid while that
 * screen lives and a browser that offers custom tabs (the custom-tabs service action) is
 * installed; init remembers the page that is to be opened, launchUrl opens a page in the tab.
 */
public class CustomTabsService {

    static final String ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService";
    static final String EXTRA_SESSION = "android.support.customtabs.extra.SESSION";

    private WeakReference<Activity> mActivity;
    private final String mBrowserPackage;
    private String mUrl;

    public CustomTabsService(Activity activity) {
        mActivity = new WeakReference<>(activity);
        mBrowserPackage = findBrowserPackage(activity);
    }

    private static String findBrowserPackage(Activity activity) {
        if (activity == null) {
            return null;
        }
        PackageManager pm = activity.getPackageManager();
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("https://"));
        List<ResolveInfo> browsers = pm.queryIntentActivities(browse, 0);
        for (ResolveInfo browser : browsers) {
            Intent service = new Intent(ACTION_CUSTOM_TABS_CONNECTION).setPackage(browser.activityInfo.packageName);
            if (pm.resolveService(service, 0) != null) {
                return browser.activityInfo.packageName;
            }
        }
        return null;
    }

    public boolean isValid() {
        Activity activity = mActivity == null ? null : mActivity.get();
        return activity != null && !activity.isFinishing() && !TextUtils.isEmpty(mBrowserPackage);
    }

    /** The page that is to be opened in the tab. */
    public void init(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public void launchUrl(String url) {
        Activity activity = mActivity == null ? null : mActivity.get();
        if (activity == null || TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        Bundle extras = new Bundle();
        extras.putBinder(EXTRA_SESSION, null);
        intent.putExtras(extras);
        if (!TextUtils.isEmpty(mBrowserPackage)) {
            intent.setPackage(mBrowserPackage);
        }
        activity.startActivity(intent);
    }

    public void destroy() {
        mActivity = null;
        mUrl = null;
    }
}
