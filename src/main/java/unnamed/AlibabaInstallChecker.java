/*
 * Asks the package manager for one package's info: success means installed, and a not-found
 * exception means absent.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether the Alibaba.com app is installed on the device.
 */
public final class AlibabaInstallChecker {

    private static final String ALIBABA_PACKAGE = "com.alibaba.intl.android.apps.poseidon";

    private AlibabaInstallChecker() {
    }

    public static boolean isAlibabaInstalled(Context context) {
        try {
            // Flags 0 ask for no extra details, and the returned info is discarded.
            context.getPackageManager().getPackageInfo(ALIBABA_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
