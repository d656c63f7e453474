// Stand-in for the file uploader's global set-up. It lives with the app's sources because it
// takes the app's unnamed UploaderEnvironment (environment, app key, host, address). The settings are kept;
// uploads themselves go to the stand-in gateway (see unnamed.UploadManager).
package com.uploader.export;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import unnamed.ArupConfigHandler;
import unnamed.UploaderEnvironment;

public class UploaderGlobal {
    private static volatile Context sContext;
    private static final Map<Integer, UploaderEnvironment> sEnvironments = new HashMap<>();
    private static final Map<Integer, String> sAppKeys = new HashMap<>();
    private static volatile ArupConfigHandler sConfigHandler;

    /** Starts the uploader with the application context. */
    public static void k(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Registers an environment: code = environment, title = app key, message = host. */
    public static synchronized void h(UploaderEnvironment environment) {
        sEnvironments.put(environment.code, environment);
        sAppKeys.put(environment.code, environment.title);
    }

    /** Sets the app key of an environment. */
    public static synchronized void g(int environment, String appKey) {
        sAppKeys.put(environment, appKey);
    }

    /** Sets what the uploader asks the app: its environment. */
    public static void d(ArupConfigHandler handler) {
        sConfigHandler = handler;
    }

    public static Context getContext() {
        return sContext;
    }
}
