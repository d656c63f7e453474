/*
 * Classifies login RPC failures. It pulls a non-200 business error code out of a response and
 * recognizes the two disabled-account codes. normalize rewrites a response in place: it copies
 * responseCode and responseMsg into an empty code and message, and sets actionType to "TOAST" for
 * disabled accounts.
 */
package com.ali.user.mobile.icbu.login.policy;

import android.alibaba.member.sdk.enums.ErrorCodeEnum;

import com.ali.user.mobile.rpc.RpcResponse;

public final class LoginErrorPolicy {

    public static final int ACCIO_DISABLED_ACCOUNT_CODE = 40323;

    public static final int LEGACY_DISABLED_ACCOUNT_CODE = 14023;

    private LoginErrorPolicy() {
    }

    public static Integer businessErrorCode(RpcResponse<?> response) {
        if (response == null) {
            return null;
        }
        // A message that maps to a known enum wins over any numeric code; an enum whose code is
        // 200 counts as success and is skipped.
        ErrorCodeEnum errorCodeEnum = ErrorCodeEnum.getByMessage(response.message);
        if (errorCodeEnum != null && errorCodeEnum.getCode() != 200) {
            return errorCodeEnum.getCode();
        }
        // Numeric codes are used only when the message is blank, with code preferred over
        // responseCode: code 0 and responseCode 14023 yield 14023 if the enum knows it.
        if (isBlank(response.message)) {
            Integer code = response.code != 0 ? response.code : response.responseCode;
            if (code != 0 && ErrorCodeEnum.getByCode(code) != null && code != 200) {
                return code;
            }
        }
        return null;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isDisabledAccount(int code) {
        return code == LEGACY_DISABLED_ACCOUNT_CODE || code == ACCIO_DISABLED_ACCOUNT_CODE;
    }

    public static <T> RpcResponse<T> normalize(RpcResponse<T> response) {
        if (response == null) {
            return null;
        }
        // Only an empty code is filled, and a responseCode of 200 is never copied into it.
        if (response.code == 0 && response.responseCode != 0 && response.responseCode != 200) {
            response.code = response.responseCode;
        }
        if (isBlank(response.message) && !isBlank(response.responseMsg)) {
            response.message = response.responseMsg;
        }
        if (isDisabledAccount(response)) {
            response.actionType = "TOAST";
        }
        return response;
    }

    public static boolean shouldShowDirectMessage(RpcResponse<?> response) {
        return response != null && !isDisabledAccount(response);
    }

    public static boolean isDisabledAccount(RpcResponse<?> response) {
        return response != null && (isDisabledAccount(response.code) || isDisabledAccount(response.responseCode));
    }
}
