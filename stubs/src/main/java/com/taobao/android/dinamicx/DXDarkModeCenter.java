// Stand-in for DinamicX's dark-mode switch: off unless set.
package com.taobao.android.dinamicx;

public class DXDarkModeCenter {

    private static volatile boolean darkMode;

    public static void setDarkMode(boolean on) {
        darkMode = on;
    }

    /** Whether DinamicX renders in dark mode. */
    public static boolean d() {
        return darkMode;
    }
}
