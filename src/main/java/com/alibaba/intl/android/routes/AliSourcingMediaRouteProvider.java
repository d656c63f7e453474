package com.alibaba.intl.android.routes;

import android.nirvana.core.bus.route.RouteConfig;

/**
 * Routes of the media module; no page of it carries a route in this build.
 */
public final class AliSourcingMediaRouteProvider {

    public static void registerRouteProvider(RouteConfig routeConfig) {
        RouteSchemeRegistrar.registerRouteSchemes(routeConfig);
    }
}
