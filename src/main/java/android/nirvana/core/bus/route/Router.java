package android.nirvana.core.bus.route;

/**
 * The route bus under its short name.
 */
public class Router {

    public static RouteConfig getInstance() {
        return RouteConfig.getInstance();
    }
}
