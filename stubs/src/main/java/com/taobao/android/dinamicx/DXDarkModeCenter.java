// Stand-in for DinamicX's dark-mode switch: off unless set, or, once the engine is configured with
// a dark-mode hook, what that hook answers for the engine's context.
package com.taobao.android.dinamicx;

import android.content.Context;

public class DXDarkModeCenter {

    private static volatile boolean darkMode;
    private static volatile IDXDarkModeInterface darkModeInterface;
    private static volatile Context context;

    public static void setDarkMode(boolean on) {
        darkMode = on;
    }

    /** The hook the engine's global configuration carries (null: none) and the context it asks about. */
    public static void setDarkModeInterface(Context appContext, IDXDarkModeInterface hook) {
        context = appContext;
        darkModeInterface = hook;
    }

    /** Whether DinamicX renders in dark mode. */
    public static boolean d() {
        IDXDarkModeInterface hook = darkModeInterface;
        return darkMode || (hook != null && hook.isDark(context));
    }
}
