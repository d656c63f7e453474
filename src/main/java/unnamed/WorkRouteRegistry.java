package unnamed;

import androidx.collection.ArraySet;

import com.galnetra.work.aichat.AIChatActivity;
import com.galnetra.work.mobilebind.AccioWorkMobileBindActivity;

import android.nirvana.core.bus.route.RouteConfig;
import android.nirvana.core.bus.route.RouteEntry;

/**
 * Registers the work module's routes: the AI chat page under two route names and the mobile bind page.
 */
public final class WorkRouteRegistry {

  public static final void registerRoutes(RouteConfig routeConfig) {
    ArraySet<String> tagSet = new ArraySet<>(2);
    tagSet.add("aiChat");
    tagSet.add("accioworkchat");
    // Both tags share one entry, so either route name opens AIChatActivity with the same settings.
    routeConfig.register(RouteEntry.create(tagSet, AIChatActivity.class, null));
    routeConfig.register(new RouteEntry("accioMobileBind", AccioWorkMobileBindActivity.class, null));
  }
}
