package unnamed;

import android.nirvana.core.bus.route.Before;
import android.nirvana.core.bus.route.InvokeHandler;

/**
 * Runs before the in-app web page route (goToWebView): the route goes on to the web page as
 * requested; the page itself reads and checks its address.
 */
public class RouteInterceptor implements Before {
    @Override
    public void before(InvokeHandler h, RouteRequest target) {
        h.invokeNext(target);
    }
}
