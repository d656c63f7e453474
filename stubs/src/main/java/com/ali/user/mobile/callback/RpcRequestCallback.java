// Stand-in for the login SDK's RpcRequestCallback: how a login RPC ended (success, business error,
// or a system/network error with the response when there is one).
package com.ali.user.mobile.callback;

import com.ali.user.mobile.rpc.RpcResponse;

public interface RpcRequestCallback {
    void onSuccess(RpcResponse rpcResponse);

    void onSystemError(RpcResponse rpcResponse);

    void onError(RpcResponse rpcResponse);
}
