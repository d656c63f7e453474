package android.nirvana.core.bus.route;

import java.util.ArrayList;
import java.util.List;

/**
 * A route entry of a route id, its target page and at most one before class.
 */
public class SingleBeforeRouteEntry extends RouteEntry {

    public SingleBeforeRouteEntry(String route, Class targetClass, Class before) {
        super(route, targetClass, before != null ? new ArrayList<>(List.<Class>of(before)) : null);
    }
}
