/*
 * Receives routing outcomes; RouteEntry calls onFind before starting and onException on failures.
 */
package android.nirvana.core.bus.route;

import unnamed.RouteRequest;

public interface RouteCallback {

    void onFind(RouteRequest target, Class targetClass);

    void onLoss(RouteRequest target);

    void onException(RouteRequest target, Exception e);

}
