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
