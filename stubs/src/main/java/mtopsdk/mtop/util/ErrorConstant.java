// Stand-in for the mtop SDK's ErrorConstant: the ret codes this client and the stand-in gateway use.
package mtopsdk.mtop.util;

/**
 * Ret code constants; each check is an exact string match, so a null code gives false.
 */
public final class ErrorConstant {
    public static final String SUCCESS = "SUCCESS";
    public static final String ERRCODE_NETWORK_ERROR = "ANDROID_SYS_NETWORK_ERROR";
    public static final String ERRMSG_NETWORK_ERROR = "network error";
    public static final String ERRCODE_JSONDATA_BLANK = "ANDROID_SYS_JSONDATA_BLANK";
    public static final String ERRCODE_SERVICE_FAULT = "FAIL_SYS_SERVICE_FAULT";
    public static final String ERRCODE_SESSION_EXPIRED = "FAIL_SYS_SESSION_EXPIRED";
    public static final String ERRCODE_ILLEGAL_SIGN = "FAIL_SYS_ILLEGAL_SIGN";

    private ErrorConstant() {
    }

    public static boolean isSuccess(String retCode) {
        return SUCCESS.equals(retCode);
    }

    public static boolean isSessionInvalid(String retCode) {
        return ERRCODE_SESSION_EXPIRED.equals(retCode);
    }

    public static boolean isIllegelSign(String retCode) {
        return ERRCODE_ILLEGAL_SIGN.equals(retCode);
    }
}
