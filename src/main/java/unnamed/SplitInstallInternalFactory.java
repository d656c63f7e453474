/*
 * Chooses a zzan implementation by exact SDK level: 24, 25 and 26 each get their own class, and 27
 * gets one only on release builds. Every other level gets the default.
 */
package unnamed;

import android.os.Build;

import com.google.android.play.core.splitinstall.internal.zzan;

public final class SplitInstallInternalFactory {

    public static zzan create() {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt == 24) {
            return new SplitInstallManagerApi24();
        } else if (sdkInt == 25) {
            return new SplitInstallManagerApi25();
        } else if (sdkInt == 26) {
            return new DexInstaller();
        } else if (sdkInt == 27 && Build.VERSION.PREVIEW_SDK_INT == 0) {
            return new DexLoaderBridge();
        }
        return new SplitInstallManagerDefault();
    }
}
