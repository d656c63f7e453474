/*
 * Callback for an account-info request, answered with either the loaded info or an error code and
 * message.
 */
package android.alibaba.member.base;

import android.alibaba.member.sdk.pojo.AccioAccountInfo;

/**
 * Answer of an account-info request.
 */
public interface AccioAccountInfoCallback {
    void onSuccess(AccioAccountInfo accountInfo);

    void onError(String errorCode, String errorMessage);
}
