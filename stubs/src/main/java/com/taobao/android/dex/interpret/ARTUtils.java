// Stand-in for ARTUtils, the ART workaround the app applies on Android 11 only. There is no ART
// runtime to change here: it keeps the context it is given and the on/off switch.
package com.taobao.android.dex.interpret;

import android.content.Context;

public class ARTUtils {
    private static Context sContext;
    private static boolean sEnabled;

    public static void c(Context context) {
        sContext = context;
    }

    public static void i(boolean enabled) {
        sEnabled = enabled;
    }
}
