// Stand-in for the login SDK's SNSLoginCallback: a page that shows a social sign-in's progress and
// takes its outcome.
package com.ali.user.mobile.icbu.login.ui;

import com.ali.user.mobile.rpc.RpcResponse;

public interface SNSLoginCallback {
    void showLoading();

    void dismissLoading();

    void toast(String text, int duration);

    void onSuccess(String snsType, RpcResponse response);
}
