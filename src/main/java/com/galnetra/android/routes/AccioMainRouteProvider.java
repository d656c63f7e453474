/*
 * Registers the app's own page activities with the route config, each named by its fully qualified
 * class name, so that route jumps can reach them.
 */
package com.galnetra.android.routes;

import android.nirvana.core.bus.route.RouteConfig;

import com.alibaba.intl.android.routes.RouteSchemeRegistrar;

/**
 * Routes of the app's own pages.
 */
public final class AccioMainRouteProvider {

    public static void registerRouteProvider(RouteConfig routeConfig) {
        // These names are plain strings, so the compiler does not check them; a moved or renamed
        // activity must be changed here too.
        RouteSchemeRegistrar.registerRouteSchemes(routeConfig,
                "com.galnetra.android.app.activity.ActivityChangeLanguage",
                "com.galnetra.android.app.activity.ActivityHybrid",
                "com.galnetra.android.home.settings.about.AboutAccioActivity",
                "com.galnetra.android.home.settings.account.AccountActivity",
                "com.galnetra.android.home.settings.account.DeactivateAccountActivity",
                "com.galnetra.android.product.detail.ProductDetailActivity");
    }
}
