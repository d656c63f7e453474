// Stand-in for the login SDK's UserLoginView: the password login page, which also takes the social
// sign-ins it starts (SNSServiceImpl hands their answer to an SNSLoginCallback page).
package com.ali.user.mobile.icbu.login.ui;

import com.ali.user.mobile.icbu.login.presenter.BaseLoginView;
import com.ali.user.mobile.model.LoginParam;
import com.ali.user.mobile.rpc.RpcResponse;
import com.ali.user.mobile.rpc.login.model.LoginReturnData;

public interface UserLoginView extends BaseLoginView, SNSLoginCallback {
    boolean isBindMode();

    void setLoginAccountInfo(String account, String password);

    void onPwdError();

    void clearPasswordInput();

    void showFindPasswordAlert(LoginParam loginParam, RpcResponse<LoginReturnData> rpcResponse);
}
