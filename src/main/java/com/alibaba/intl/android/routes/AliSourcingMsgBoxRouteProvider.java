/*
 * Registers the message box list page through RouteSchemeRegistrar, which skips it when the class
 * is absent or unannotated.
 */
package com.alibaba.intl.android.routes;

import android.nirvana.core.bus.route.RouteConfig;

/**
 * Routes of the message box.
 */
public final class AliSourcingMsgBoxRouteProvider {

    public static void registerRouteProvider(RouteConfig routeConfig) {
        RouteSchemeRegistrar.registerRouteSchemes(routeConfig,
                "com.alibaba.intl.android.msgbox.activity.ActivityMessageBoxList");
    }
}
