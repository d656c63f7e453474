// Stand-in for the login SDK's BaseLoginView: a login page told how a login ended.
package com.ali.user.mobile.icbu.login.presenter;

import com.ali.user.mobile.icbu.base.BaseView;
import com.ali.user.mobile.rpc.RpcResponse;

public interface BaseLoginView extends BaseView {
    void onSuccess(String type, RpcResponse response);

    void onError(RpcResponse rpcResponse);
}
