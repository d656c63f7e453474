package com.alibaba.intl.android.flow.api;

import android.net.Uri;

import com.alibaba.intl.android.tc.open.PrefetchHandleCenter;

import java.util.Map;

/**
 * OneSight, the landing-page flow: prefetches a landing page's data before it is opened (through
 * the traffic center's prefetch center).
 */
public class OneSightInterface {

    private static final OneSightInterface sInstance = new OneSightInterface();

    public static OneSightInterface getInstance() {
        return sInstance;
    }

    /**
     * @param extras extra request parameters, may be null
     */
    public void prefetch(Uri uri, Map<String, String> extras) {
        if (uri == null) {
            return;
        }
        String url = uri.toString();
        PrefetchHandleCenter.getInstance().addPrefetchTask(() -> url);
    }

    private OneSightInterface() {
    }
}
