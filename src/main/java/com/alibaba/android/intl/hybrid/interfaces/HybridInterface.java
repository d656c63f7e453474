package com.alibaba.android.intl.hybrid.interfaces;

import android.content.Context;

import com.alibaba.android.intl.hybrid.models.HybridRequest;

/**
 * Opens web pages in the app's web container. The web module installs its implementation with
 * setInstance; until then no page opens.
 */
public abstract class HybridInterface {

    private static volatile HybridInterface sInstance;

    public static HybridInterface getInstance() {
        HybridInterface instance = sInstance;
        return instance != null ? instance : NONE;
    }

    public static void setInstance(HybridInterface instance) {
        sInstance = instance;
    }

    public abstract void navToCommonWebView(Context context, HybridRequest request);

    public void navToCommonWebView(Context context, String url, String title) {
        HybridRequest request = new HybridRequest(url);
        request.mTitle = title;
        navToCommonWebView(context, request);
    }

    /** A web view of the container for a page another part hosts itself; null until the web module is installed. */
    public IHybridWebViewBase newHybridWebView(Context context) {
        return null;
    }

    private static final HybridInterface NONE = new HybridInterface() {
        @Override
        public void navToCommonWebView(Context context, HybridRequest request) {
        }
    };
}
