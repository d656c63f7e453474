// Stand-in for the sign-in SDK's SNSSignResultCallback: told how a social sign-in went (the
// platform's own step, then the app's SNS login).
package com.taobao.android.sns4android;

import com.ali.user.mobile.rpc.RpcResponse;
import com.ali.user.mobile.rpc.login.model.LoginReturnData;

public interface SNSSignResultCallback {
    void onAuthSuccess(String snsPlatform);
    void onAuthFail(String snsPlatform, int errorCode, String message);
    void onError(RpcResponse<LoginReturnData> response, String snsPlatform);
}
