// Stand-in for the login SDK's DefaultLoginResponseData: the reply of a login RPC, whose value is
// a LoginReturnData.
package com.ali.user.mobile.rpc.login.model;

import com.ali.user.mobile.rpc.RpcResponse;

public class DefaultLoginResponseData extends RpcResponse<LoginReturnData> {
}
