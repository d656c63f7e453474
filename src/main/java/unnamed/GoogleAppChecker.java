package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Tells whether Google sign-in can be used on this device: installed means the Google Play services
 * package is present, available means Play services report themselves usable.
 */
public class GoogleAppChecker {

    private static final String GMS_PACKAGE = "com.google.android.gms";

    public static boolean isInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isAvailable(Context context) {
        return isInstalled(context)
                && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }
}
