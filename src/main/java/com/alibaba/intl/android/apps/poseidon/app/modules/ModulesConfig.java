package com.alibaba.intl.android.apps.poseidon.app.modules;

import android.alibaba.member.base.MemberInterface;
import android.app.Application;
import android.util.Log;

import com.alibaba.android.sourcingbase.BaseModule;
import com.alibaba.android.sourcingbase.SourcingBase;

import unnamed.LoginManager;

/**
 * The app's modules. attachBaseContext registers those every process needs; once the process is
 * past its checks, registerApplicationBundles adds the main-process ones, before SourcingBase
 * tells all of them that the application is created. Modules not in the build are skipped.
 * The member module's start (its facade's init, the signed-in account restored from its cache and
 * its database opened) runs there too, first, so the modules start with the account in place
 * (HermesModule's IM engine reads the current aliId); MainProcessInitializer tells the auth
 * listeners the load has finished once they are registered.
 */
public class ModulesConfig {

    private static final String TAG = "ModulesConfig";

    /** Modules of every process. */
    static final String[] COMMON_MODULES = {};

    /** Modules of the main process only. */
    static final String[] MAIN_PROCESS_MODULES = {
            "com.alibaba.intl.android.apps.poseidon.app.modules.PoseidonModule",
            "com.alibaba.hermes.HermesModule",
    };

    private static final ModulesConfig INSTANCE = new ModulesConfig();

    public static ModulesConfig getInstance() {
        return INSTANCE;
    }

    public void attachBaseContext(Application application, boolean isMainProcess) {
        SourcingBase.getInstance().setApplicationContext(application);
        register(COMMON_MODULES);
    }

    public void registerApplicationBundles(Application application, boolean isMainProcess) {
        if (isMainProcess) {
            MemberInterface.getInstance().init(application);
            LoginManager.getInstance().loadAccountDatabase(application);
            register(MAIN_PROCESS_MODULES);
        }
    }

    private static void register(String[] moduleClassNames) {
        for (String className : moduleClassNames) {
            try {
                Class<?> cls = Class.forName(className);
                SourcingBase.getInstance().registerModule((BaseModule) cls.newInstance());
            } catch (ClassNotFoundException e) {
                Log.w(TAG, "module not in build: " + className);
            } catch (Exception | LinkageError e) {
                Log.e(TAG, "cannot create module " + className, e);
            }
        }
    }
}
