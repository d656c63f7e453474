/*
 * A stateless singleton that turns a link URL into a channel name by trying query parameters in
 * order and falling back to the host.
 */
package com.alibaba.intl.android.tc.link.handler;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Names the channel a link came from: its "channel" parameter, else its utm_source, else the
 * link's host.
 */
public class AppLinksHandler {

    private static final AppLinksHandler sInstance = new AppLinksHandler();

    public static AppLinksHandler getInstance() {
        return sInstance;
    }

    public String getChannelName(String linkUrl) {
        if (TextUtils.isEmpty(linkUrl)) {
            return null;
        }
        try {
            Uri uri = Uri.parse(linkUrl);
            // getQueryParameter throws for opaque URIs such as mailto: ones, so those skip
            // straight to the host.
            if (uri.isHierarchical()) {
                String channel = uri.getQueryParameter("channel");
                if (TextUtils.isEmpty(channel)) {
                    channel = uri.getQueryParameter("utm_source");
                }
                if (!TextUtils.isEmpty(channel)) {
                    return channel;
                }
            }
            // Opaque URIs have no host, so this can also return null.
            return uri.getHost();
        } catch (Exception e) {
            // Any parse failure gives null rather than a channel.
            return null;
        }
    }

    private AppLinksHandler() {
    }
}
