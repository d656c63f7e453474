package com.alibaba.android.intl.hybrid.interfaces;

import android.alibaba.support.analytics.PageTrackInfo;
import android.content.Context;

/**
 * The hybrid page the common bridge acts on (title bar, tabs, share button, reload, tracking).
 */
public interface AliHybridCallback {

    Context getContext();

    PageTrackInfo getPageInfo();

    void loadWebUrl(String url);

    void onSetPullRefreshEnabled(boolean enabled);

    void restorePageTracker(String url);

    void setPageCallbackId(String callbackId);

    boolean setShareButtonOnTitleBar(String shareContent);

    boolean setTabbarInfo(String tabInfo);

    boolean setTitle(String title);

    boolean setTitleBar(String titleBar);

    void finishActivity();

    /** Who hears the page's UI events; null when nobody does. */
    IHybridUIEventListener getHybridUIEventListener();

    void setHybridUIEventListener(IHybridUIEventListener listener);

    /** Keeps the page's performance records (name to value). */
    void recordPerformanceValue(java.util.Map<String, String> params);

    void recordPerformanceValue(String key, String value);

    /** Whether the page's app bar is shown. */
    boolean isAppBarLayoutVisible();

    /** Whether the page's script takes the back key first. */
    void setEnableHookNativeBack(boolean enable);
}
