/*
 * Lets a before step pass the request on to the next step.
 */
package android.nirvana.core.bus.route;

import unnamed.RouteRequest;

public interface InvokeHandler {

    void invokeNext(RouteRequest target);

}
