package unnamed;

/**
 * Switches of the login page: Google sign-in among the SNS channels is on until disable() turns it off
 * (the CN app and devices that cannot use it).
 */
public final class LoginFlags {

    public static volatile boolean isGoogleSnsEnabled = true;

    public static void disable() {
        isGoogleSnsEnabled = false;
    }
}
