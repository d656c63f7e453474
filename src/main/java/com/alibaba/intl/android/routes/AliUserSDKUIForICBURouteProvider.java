package com.alibaba.intl.android.routes;

import android.nirvana.core.bus.route.RouteConfig;

/**
 * Routes of the login SDK UI: the register page (its route is the e-mail verify page's target).
 */
public final class AliUserSDKUIForICBURouteProvider {

    public static void registerRouteProvider(RouteConfig routeConfig) {
        RouteSchemeRegistrar.registerRouteSchemes(routeConfig,
                "com.ali.user.mobile.icbu.register.ui.form.AliUserRegisterActivity");
    }
}
