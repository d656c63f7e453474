package unnamed;

/**
 * Switches of the login page: Google sign-in among the SNS channels is on until disable() turns it off
 * (the CN app and devices that cannot use it).
 */
public final class LoginFlags {

    public static volatile boolean isGoogleSnsEnabled = true;

    /** Google One Tap is offered on the guide page while Google sign-in is on and One Tap was not dismissed. */
    public static volatile boolean oneTapEnabled = true;
    private static volatile boolean oneTapDismissed;

    /** Whether this device can use Google sign-in (Play services available). */
    public static boolean isSupported(android.content.Context context) {
        return PlayServicesChecker.getInstance().isAvailable(context);
    }

    public static volatile boolean initialized;

    /** Decides the Google switches once: off in the CN app and where the device cannot use Google sign-in. */
    public static void initialize() {
        com.alibaba.android.sourcingbase.SourcingBase base = com.alibaba.android.sourcingbase.SourcingBase.getInstance();
        if (base.getRuntimeContext().isAccioCnApp() || !isSupported(base.getApplicationContext())) {
            disable();
        }
        initialized = true;
    }

    public static void disable() {
        isGoogleSnsEnabled = false;
        oneTapEnabled = false;
    }

    /**
     * Called when One Tap was cancelled (while offered: it is not offered again in this process)
     * and before the channels are laid out (while off: it follows the Google switch again).
     */
    public static void updateOneTapState() {
        if (oneTapEnabled) {
            oneTapDismissed = true;
        }
        oneTapEnabled = isGoogleSnsEnabled && !oneTapDismissed;
    }
}
