/*
 * Registers three route names, each paired with an account or about-screen activity, into the
 * supplied RouteConfig. The class keeps no state, so each call submits the same three entries
 * again.
 */
package unnamed;

import android.nirvana.core.bus.route.SingleBeforeRouteEntry;
import android.nirvana.core.bus.route.RouteConfig;

import com.galnetra.android.home.settings.about.AboutAccioActivity;
import com.galnetra.android.home.settings.account.AccountActivity;
import com.galnetra.android.home.settings.account.DeactivateAccountActivity;

public final class AccountRoutes {
    /**
     * routeConfig must not be null, because register is called on it directly.
     */
    public static final void registerRoutes(RouteConfig routeConfig) {
        // Each call registers a route name and its activity class, with null as the third argument.
        routeConfig.register(new SingleBeforeRouteEntry("accioDeactivateAccount", DeactivateAccountActivity.class, null));
        routeConfig.register(new SingleBeforeRouteEntry("accioAccount", AccountActivity.class, null));
        routeConfig.register(new SingleBeforeRouteEntry("aboutAccio", AboutAccioActivity.class, null));
    }
}
