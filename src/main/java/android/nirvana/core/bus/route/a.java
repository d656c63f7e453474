package android.nirvana.core.bus.route;

import java.util.ArrayList;
import java.util.List;

/**
 * A route entry under its short name: a route id, its target page and at most one before class.
 */
public class a extends RouteEntry {

    public a(String route, Class targetClass, Class before) {
        super(route, targetClass, before != null ? new ArrayList<>(List.<Class>of(before)) : null);
    }
}
