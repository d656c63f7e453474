package unnamed;

import android.app.PendingIntent;
import android.os.Build;

/**
 * PendingIntent flags: from Android 6 on, an intent handed to the system is made immutable unless
 * the caller already chose mutability, as Android 12 requires.
 */
public class PendingIntentFlagHelper {

    public static int adjustFlags(int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (flags & PendingIntent.FLAG_MUTABLE) == 0) {
            return flags | PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }

    public static int getFlags(int flags) {
        return adjustFlags(flags);
    }
}
