package com.alibaba.intl.android.container.buyer;

import android.content.Context;
import android.nirvana.core.bus.route.RouteConfig;

import com.alibaba.intl.android.container.base.IRouter;

public class BuyerRouter implements IRouter {
    @Override
    public boolean canRoute(String url) {
        // The prefix match is case-sensitive, and url must not be null.
        if (url.startsWith("enalibaba://")) {
            return true;
        }
        return false;
    }

    @Override
    public void open(Context context, String url) {
        RouteConfig.getInstance().getRouter().jumpPage(context, url);
    }
}
