// Stand-in for the login SDK's EmailLoginView: the e-mail code login page (code sent, send failed,
// disabled account).
package com.ali.user.mobile.icbu.login.ui;

import com.ali.user.mobile.icbu.login.presenter.BaseLoginView;
import com.ali.user.mobile.rpc.RpcResponse;

public interface EmailLoginView extends BaseLoginView {
    void onSendSMSSuccess(long countDownMillis, boolean showToast);

    void onSMSSendFail(RpcResponse rpcResponse);

    void showDisabledAccountRecovery(RpcResponse rpcResponse);
}
