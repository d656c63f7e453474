package unnamed;

import android.nirvana.core.bus.route.a;
import android.nirvana.core.bus.route.RouteConfig;

import com.galnetra.android.home.settings.about.AboutAccioActivity;
import com.galnetra.android.home.settings.account.AccountActivity;
import com.galnetra.android.home.settings.account.DeactivateAccountActivity;

public final class AccountRoutes {
    public static final void registerRoutes(RouteConfig $this$registerRoutes) {
        // Each call registers a route name and its activity class, with null as the third argument.
        $this$registerRoutes.register(new a("accioDeactivateAccount", (Class) DeactivateAccountActivity.class, (Class) null));
        $this$registerRoutes.register(new a("accioAccount", (Class) AccountActivity.class, (Class) null));
        $this$registerRoutes.register(new a("aboutAccio", (Class) AboutAccioActivity.class, (Class) null));
    }
}
