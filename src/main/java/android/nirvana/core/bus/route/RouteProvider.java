package android.nirvana.core.bus.route;

import java.util.Set;

/**
 * Something that answers a set of route keys (schema hosts) with its own RouteApi.
 */
public interface RouteProvider {

    RouteApi getRouteApi();

    Set<String> getSupportedRoute();

    /**
     * The shared observable before registered under id for the given route, or null.
     */
    ObservableBefore findBeforeInstance(String route, String id);
}
