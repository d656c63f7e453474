/*
 * Holds a login request code, a retry delay in milliseconds and a log tag.
 */
package unnamed;

public final class MemberConstants {
    public static final int LOGIN_REQUEST_CODE = 5001;
    public static final int RETRY_DELAY_MS = 500;
    public static final String TAG = "AccioMember";
}
