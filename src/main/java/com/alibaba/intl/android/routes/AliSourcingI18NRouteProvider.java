/*
 * Registers both country chooser pages, the first and V2, with the route config through
 * RouteSchemeRegistrar; each only if its class loads and is annotated.
 */
package com.alibaba.intl.android.routes;

import android.nirvana.core.bus.route.RouteConfig;

/**
 * Routes of the country choosers.
 */
public final class AliSourcingI18NRouteProvider {

    public static void registerRouteProvider(RouteConfig routeConfig) {
        RouteSchemeRegistrar.registerRouteSchemes(routeConfig,
                "com.alibaba.intl.android.i18n.country.activity.CountryChooserActivity",
                "com.alibaba.intl.android.i18n.country.activity.CountryChooserActivityV2");
    }
}
