package unnamed;

import android.alibaba.member.base.MemberInterface;
import android.app.Application;

import com.galnetra.work.runtime.AccioWorkRuntime;
import com.galnetra.work.session.AccioWorkServices;

/**
 * Main-process start of the Work module: the runtime (links, sessions) first, then the services
 * built on it (AccioWorkServices reads the runtime's VPS manager). Then the auth listeners
 * registered so far (the modules', the Work account session's) are told the account load
 * (ModulesConfig.registerApplicationBundles) has finished, and whether it found a signed-in account.
 */
public class MainProcessInitializer {

    public static void init(Application application) {
        AccioWorkRuntime.INSTANCE.initialize(application);
        AccioWorkServices.INSTANCE.init(application);
        AuthListenerRegistry.getInstance().onPostAccountLoadFinished(MemberInterface.getInstance().hasAccountLogin());
    }
}
