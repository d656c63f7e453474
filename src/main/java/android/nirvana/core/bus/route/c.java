package android.nirvana.core.bus.route;

/**
 * The route bus under its short name, as some callers name it: j() is the bus, k() its route API
 * and m() registers a route. RouteConfig is the implementation.
 */
public abstract class c {

    public static RouteConfig j() {
        return RouteConfig.getInstance();
    }

    public abstract RouteApi k();

    public abstract void m(RouteProvider provider);
}
