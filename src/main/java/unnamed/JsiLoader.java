/*
 * Loads the JSI native library through U4Engine with JSEngine's class loader, and returns false
 * whenever loading reports false or throws.
 */
package unnamed;

import android.content.Context;

import com.alibaba.jsi.standard.JSEngine;
import com.uc.webview.export.extension.U4Engine;

public class JsiLoader {
    public static final String TAG = "WVJsi";

    public static boolean loadJsiLibrary(Context context) {
        try {
            boolean loadJsi = U4Engine.loadJsiSo(context, JSEngine.class.getClassLoader(), null);
            if (loadJsi) {
                return true;
            }
        } catch (Throwable t) {
            // Any Throwable, including linkage errors, is logged and swallowed so that callers
            // only ever see a boolean.
            WVLog.e(TAG, "loadJsi fail", t);
        }
        return false;
    }
}
