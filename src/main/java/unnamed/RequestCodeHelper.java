package unnamed;

/**
 * The request code a hybrid page uses for a native page it opens for a result, from the page's
 * callback id (a fragment-safe 16-bit positive code).
 */
public class RequestCodeHelper {
    public static int fromCallbackId(String callbackId) {
        if (callbackId == null) {
            return 1;
        }
        int code = callbackId.hashCode() & 0x7fff;
        return code == 0 ? 1 : code;
    }
}
