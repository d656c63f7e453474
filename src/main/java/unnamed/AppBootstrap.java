package unnamed;

import android.app.Activity;
import android.app.Application;

import com.alibaba.android.sourcingbase.SourcingBase;

/**
 * The app's deferred start work that the main page runs in the background: the application
 * context the modules read through SourcingBase.
 */
public final class AppBootstrap {

    private AppBootstrap() {
    }

    public static void initActivity(Activity activity) {
        initApplication(activity.getApplication());
    }

    public static void initApplication(Application application) {
        if (application != null && SourcingBase.getInstance().getApplicationContext() == null) {
            SourcingBase.getInstance().setApplicationContext(application);
        }
    }
}
