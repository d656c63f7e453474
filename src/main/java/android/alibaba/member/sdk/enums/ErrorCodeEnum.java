/*
 * Maps the numeric responseCode and the message text of member API results to named outcomes, with
 * lookup in both directions.
 */
package android.alibaba.member.sdk.enums;

/**
 * Result codes of the member APIs' "responseCode" (200 is success).
 */
public enum ErrorCodeEnum {
    OK(200, "success"),
    PARAMS_ERROR(400, "PARAMS_ERROR"),
    IV_CODE_ERROR(4001, "IV_CODE_ERROR"),
    IV_CODE_SEND_FAIL(4002, "IV_CODE_SEND_FAIL"),
    IV_CODE_TOO_FREQUENT(4003, "IV_CODE_TOO_FREQUENT"),
    IV_CODE_EXCEED_LIMIT(4004, "IV_CODE_EXCEED_LIMIT"),
    INVALID_COUPON_CODE(4101, "INVALID_COUPON_CODE");

    private final Integer code;
    private final String message;

    ErrorCodeEnum(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Scans every constant in declaration order and returns the first whose code equals the
     * argument; an unknown code such as 500, or null, returns null because Integer.equals is false
     * for both.
     */
    public static ErrorCodeEnum getByCode(Integer code) {
        for (ErrorCodeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Case-sensitive exact match on message: "success" finds OK, while "SUCCESS" or null find
     * nothing and return null.
     */
    public static ErrorCodeEnum getByMessage(String message) {
        for (ErrorCodeEnum e : values()) {
            if (e.message.equals(message)) {
                return e;
            }
        }
        return null;
    }
}
