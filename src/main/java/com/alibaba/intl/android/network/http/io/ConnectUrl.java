/*
 * Pairs a URL string with its parsed java.net.URL. A parse failure is logged and leaves mURL null,
 * and isSsl is true only for a parsed URL whose protocol is "https".
 */
package com.alibaba.intl.android.network.http.io;

import android.text.TextUtils;

import com.alibaba.intl.android.network.util.LogUtil;

import java.net.URL;

@Deprecated
public class ConnectUrl {

    @Deprecated
    public static final String downgradeDefault = "default";
    private static final String TAG = "ConnectUrl";

    public String url;

    public URL mURL = null;

    public ConnectUrl(String url) {
        try {
            // Assigned before parsing, so the raw string is kept even when new URL throws.
            this.url = url;
            this.mURL = new URL(this.url);
        } catch (Exception e) {
            LogUtil.e(TAG, "build ConnectUrl failed");
        }
    }

    public static ConnectUrl build(String url) {
        return new ConnectUrl(url);
    }

    public boolean isSsl() {
        return mURL != null && TextUtils.equals(mURL.getProtocol(), "https");
    }
}
