/*
 * Registers the route scheme of the chat file chooser page with the given route configuration,
 * through the shared registrar.
 */
package com.alibaba.intl.android.routes;

import android.nirvana.core.bus.route.RouteConfig;

/**
 * Routes of the chat media pages.
 */
public final class AccioHermesMediaRouteProvider {

    public static void registerRouteProvider(RouteConfig routeConfig) {
        RouteSchemeRegistrar.registerRouteSchemes(routeConfig,
                "com.alibaba.hermes.im.ui.filechooser.FileChooserActivity");
    }
}
