// Stand-in for DinamicX's rendering engine (a template renderer), plain: it keeps the global
// configuration the app starts it with and renders nothing. It sits in src/main/java because its
// signatures take the app's own unnamed types. The names are the ones the project's code calls.
package com.taobao.android.dinamicx;

import android.content.Context;

import unnamed.co2;

public class DinamicXEngine {

    private static volatile Context sContext;
    private static volatile co2 sConfig;

    /** Starts DinamicX for the app with its global configuration (image, download, dark-mode hooks). */
    public static void R(Context context, co2 config) {
        sContext = context.getApplicationContext();
        sConfig = config;
        DXDarkModeCenter.setDarkModeInterface(sContext, config.darkModeInterface);
    }

    /** Whether the engine runs in debug mode; never in this build. */
    public static boolean S() {
        return false;
    }
}
