/*
 * Records okhttp Routes that failed so callers can check or clear them; each method locks the
 * instance, so threads can share one.
 */
package unnamed

import okhttp3.Route

class RouteBlacklist {
    private val failedRoutes: MutableSet<Route> = mutableSetOf()

    @Synchronized
    fun removeRoute(route: Route) {
        failedRoutes.remove(route)
    }

    @Synchronized
    fun addFailedRoute(failedRoute: Route) {
        failedRoutes.add(failedRoute)
    }

    @Synchronized
    fun isRouteFailed(route: Route): Boolean = failedRoutes.contains(route)
}
