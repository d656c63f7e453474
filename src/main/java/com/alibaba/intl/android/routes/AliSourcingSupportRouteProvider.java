/*
 * Registers the share page through RouteSchemeRegistrar, which skips it when its class is missing
 * or unannotated.
 */
package com.alibaba.intl.android.routes;

import android.nirvana.core.bus.route.RouteConfig;

/**
 * Routes of the support pages.
 */
public final class AliSourcingSupportRouteProvider {

    public static void registerRouteProvider(RouteConfig routeConfig) {
        RouteSchemeRegistrar.registerRouteSchemes(routeConfig,
                "android.alibaba.support.util.share.ShareActivity");
    }
}
