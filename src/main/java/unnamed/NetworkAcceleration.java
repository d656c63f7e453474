package unnamed;

import android.util.Log;

/**
 * The user's network acceleration switch, applied to the network SDK once it is set up.
 */
public final class NetworkAcceleration {

    private static volatile boolean enabled = true;

    private NetworkAcceleration() {
    }

    public static void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
        Log.i("NetworkAcceleration", "network acceleration " + (isEnabled ? "on" : "off"));
    }
}
