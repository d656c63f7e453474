package com.alibaba.intl.android.apps.poseidon;

import android.app.Activity;
import android.nirvana.core.bus.route.RouteConfig;

/**
 * The buyer app's route entry: a native (enalibaba://) link goes to the router.
 */
public final class AliSourcingBuyerRouteImpl {

    private AliSourcingBuyerRouteImpl() {
    }

    public static void jumpNativeUrl(Activity activity, String url) {
        RouteConfig.getInstance().getRouter().jumpPage(activity, url);
    }
}
