package com.alibaba.intl.android.apps.poseidon.app.router;

import android.nirvana.core.bus.route.Before;
import android.nirvana.core.bus.route.InvokeHandler;

import com.alibaba.android.intl.hybrid.interfaces.HybridInterface;
import com.alibaba.android.intl.hybrid.models.HybridRequest;

import unnamed.RouteRequest;

/**
 * A web link (http or https) that no transform turned into an app route opens in the app's web
 * container; any other schema goes on along the route.
 */
public class HybridBefore implements Before {

    @Override
    public void before(InvokeHandler h, RouteRequest target) {
        String schema = target.getSchema();
        if (schema != null && (schema.startsWith("http://") || schema.startsWith("https://"))) {
            HybridInterface.getInstance().navToCommonWebView(target.getContext(), new HybridRequest(schema));
            target.interrupt();
            return;
        }
        h.invokeNext(target);
    }
}
