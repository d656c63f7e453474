/*
 * Keeps a hash of an application id and version for later checks, and separately decides whether
 * Google Play services can be used. registerHash stores the hash in this object's map, but
 * verifyHash compares against the map of the shared singleton, so registration must go through
 * getInstance for a check to pass. isAvailable combines a switchable enabled flag, the API level
 * and a Play services query.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.HashMap;

/**
 * {@link PlayServicesChecker} checks whether Play Services are available and up to date, in
 * a safe way.
 */
public class PlayServicesChecker {

    public HashMap<String, Integer> hashes;
    public boolean enabled = true;

    public PlayServicesChecker() {
        hashes = new HashMap<>();
    }

    public static synchronized PlayServicesChecker getInstance() {
        return SingletonHolder.getInstance();
    }

    public static class SingletonHolder {
        public static final PlayServicesChecker INSTANCE = new PlayServicesChecker();
        public static PlayServicesChecker getInstance() {
            return INSTANCE;
        }
    }

    public void registerHash(String applicationId, String versionName) {
        hashes.put(applicationId, computeHash(applicationId, versionName));
    }

    /**
     * Returns -1 for an empty id, an empty version or an id containing "**"; otherwise returns the
     * String hash of both joined, e.g. ("app", "1.0") hashes "app1.0".
     */
    public final int computeHash(String applicationId, String versionName) {
        if (TextUtils.isEmpty(applicationId)
                || TextUtils.isEmpty(versionName)
                || applicationId.contains("**")) {
            return -1;
        }
        return (applicationId + versionName).hashCode();
    }

    public final int getStoredHash(String applicationId) {
        Integer hash = hashes.get(applicationId);
        if (hash == null) {
            return -1;
        }
        return hash;
    }

    public boolean verifyHash(String applicationId, String versionName) {
        int hash = computeHash(applicationId, versionName);
        if (hash == -1) {
            return false;
        }
        return hash == PlayServicesChecker.getInstance().getStoredHash(applicationId);
    }

    /**
     * True only for ConnectionResult.SUCCESS; any other code, or any Throwable from these calls,
     * gives false.
     */
    public boolean isPlayServicesAvailable(Context context) {
        try {
            final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            final int errorCode = apiAvailability.isGooglePlayServicesAvailable(context);

            if (errorCode == ConnectionResult.SUCCESS) {
                return true;
            }

            apiAvailability.isUserResolvableError(errorCode);
        } catch (Throwable throwable) {
            return false;
        }
        return false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isAvailable(Context context) {
        // Short-circuits left to right, so Play services are queried only when enabled and on API
        // 28 (P) or higher.
        return isEnabled() && isPieOrAbove() && isPlayServicesAvailable(context);
    }

    public final boolean isPieOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
