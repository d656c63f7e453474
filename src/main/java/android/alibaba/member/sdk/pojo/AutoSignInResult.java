package android.alibaba.member.sdk.pojo;

/**
 * Answer of the QR-code sign-in steps (scanned, confirmed, canceled).
 */
public class AutoSignInResult {
    public boolean success;
    public int errorCode;
    public String errorMsg;

    public boolean isAutoSignInSuccess() {
        return success;
    }
}
