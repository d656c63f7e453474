// Stand-in for the login SDK's LoginResponseAssembler: completes a login answer's LoginReturnData
// before the page reads it (the account shown is the one typed in when the answer names none).
package com.ali.user.mobile.icbu.login.data;

import android.text.TextUtils;

import com.ali.user.mobile.model.LoginParam;
import com.ali.user.mobile.rpc.RpcResponse;
import com.ali.user.mobile.rpc.login.model.LoginReturnData;

public class LoginResponseAssembler {
    public static void convertLoginReturnData(LoginParam loginParam, RpcResponse rpcResponse) {
        if (rpcResponse == null || !(rpcResponse.returnValue instanceof LoginReturnData)) {
            return;
        }
        LoginReturnData data = (LoginReturnData) rpcResponse.returnValue;
        if (TextUtils.isEmpty(data.showLoginId) && loginParam != null) {
            data.showLoginId = loginParam.loginAccount;
        }
    }
}
