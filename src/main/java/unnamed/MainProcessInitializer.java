package unnamed;

import android.app.Application;

import com.galnetra.work.runtime.AccioWorkRuntime;
import com.galnetra.work.session.AccioWorkServices;

/**
 * Main-process start of the Work module: the runtime (links, sessions) first, then the services
 * built on it (AccioWorkServices reads the runtime's VPS manager).
 */
public class MainProcessInitializer {

    public static void init(Application application) {
        AccioWorkRuntime.INSTANCE.initialize(application);
        AccioWorkServices.INSTANCE.init(application);
    }
}
