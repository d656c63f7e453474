package unnamed;

import android.nirvana.core.bus.route.RouteConfig;

/**
 * Route registry called by the boot with the route bus. Every page carrying a route is registered
 * by its module's provider, so none is left for this registry in this build.
 */
public final class BaseRouteRegistry {

    public static void registerRoutes(RouteConfig routeConfig) {
    }
}
