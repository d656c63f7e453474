/*
 * Decides whether a URL is a web address and, if so, opens it through the hybrid facade with an
 * empty second request argument; open does no check of its own, so canRoute is the only filter.
 */
package com.alibaba.android.intl.weex.container;

import android.alibaba.support.hybird.HybridFacade;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.android.intl.hybrid.models.HybridRequest;
import com.alibaba.intl.android.container.base.IRouter;

import java.util.Locale;

/**
 * Opens web addresses (http, https, protocol-relative) in the hybrid container.
 */
public class HybridRouter implements IRouter {

    @Override
    public boolean canRoute(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String lower = url.toLowerCase(Locale.ENGLISH);
        return lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("//");
    }

    @Override
    public void open(Context context, String url) {
        HybridFacade.getInstance().openUrl(context, new HybridRequest(url, ""));
    }
}
