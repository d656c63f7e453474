/*
 * Registers the QR scan page through RouteSchemeRegistrar, which skips it when its class is
 * missing or unannotated.
 */
package com.alibaba.intl.android.routes;

import android.nirvana.core.bus.route.RouteConfig;

/**
 * Routes of the QR scanner.
 */
public final class AliSourcingScanSdkRouteProvider {

    public static void registerRouteProvider(RouteConfig routeConfig) {
        RouteSchemeRegistrar.registerRouteSchemes(routeConfig,
                "com.alibaba.intl.android.scan.QrScanActivity");
    }
}
