// Stand-in for the login SDK's UserLoginPresenter: the password login page's presenter, the SDK's
// BaseLoginPresenter (in this tree) as it is. Here (not in stubs/) because it extends that class.
// A failed password login (action TOAST) goes to the page's find-password alert, which tells a
// disabled account and the other-channel offer ("pwdCanOther") from a plain wrong password.
package com.ali.user.mobile.icbu.login.presenter;

import com.ali.user.mobile.icbu.login.ui.UserLoginView;
import com.ali.user.mobile.model.LoginParam;
import com.ali.user.mobile.rpc.RpcResponse;
import com.ali.user.mobile.rpc.login.model.LoginReturnData;

public class UserLoginPresenter extends BaseLoginPresenter {
    public UserLoginPresenter(BaseLoginView viewer, LoginParam loginParam) {
        super(viewer, loginParam);
    }

    @Override
    public void onReceiveToast(LoginParam loginParam, RpcResponse<LoginReturnData> rpcResponse) {
        if (mViewer instanceof UserLoginView) {
            ((UserLoginView) mViewer).showFindPasswordAlert(loginParam, rpcResponse);
            return;
        }
        super.onReceiveToast(loginParam, rpcResponse);
    }
}
