/*
 * Registers one image-editing activity class name as a route scheme on the given route
 * configuration, through the route scheme registrar.
 */
package com.alibaba.android.intl.teldrassil.routes;

import android.nirvana.core.bus.route.RouteConfig;

import com.alibaba.intl.android.routes.RouteSchemeRegistrar;

/**
 * Routes of the image pages.
 */
public final class AliSourcingImageRouteProvider {

    public static void registerRouteProvider(RouteConfig routeConfig) {
        RouteSchemeRegistrar.registerRouteSchemes(routeConfig,
                "android.alibaba.support.imaging.ImageEditActivity");
    }
}
