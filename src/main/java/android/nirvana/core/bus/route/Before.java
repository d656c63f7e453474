/*
 * A single step run on a request before routing reaches its target.
 */
package android.nirvana.core.bus.route;

import unnamed.RouteRequest;

public interface Before {

    void before(InvokeHandler h, RouteRequest target);

}
