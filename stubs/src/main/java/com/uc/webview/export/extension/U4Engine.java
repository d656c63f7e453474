// Stand-in for the UC WebView's engine entry (com.uc.webview.export.extension.U4Engine). The UC
// core is never present here (the frame always uses the system WebView), so its JS engine library
// cannot be loaded: loadJsiSo answers false.
package com.uc.webview.export.extension;

import android.content.Context;

public class U4Engine {
    public static boolean loadJsiSo(Context context, ClassLoader classLoader, Object options) {
        return false;
    }
}
