package unnamed;

import android.content.Context;
import android.content.Intent;
import android.nirvana.core.bus.route.RouteConfig;

/**
 * Opens an in-app link (enalibaba://...) through the router, handing the extras of the intent that
 * brought it (a push, a web page's request) to the page it opens.
 */
public class ActivityRouter {

    private static final ActivityRouter INSTANCE = new ActivityRouter();

    public static ActivityRouter getInstance() {
        return INSTANCE;
    }

    public void navigate(Context context, String url, Intent extIntent) {
        RouteConfig.getInstance().getRouter().jumpPage(context, url, extIntent != null ? extIntent.getExtras() : null);
    }

    public void jumpPage(Context context, String url, Intent intent) {
        navigate(context, url, intent);
    }
}
