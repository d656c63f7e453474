// Stand-in for the login SDK's AppLaunchInfoResponseData: the launch-info reply.
package com.ali.user.mobile.login.model;

import com.ali.user.mobile.rpc.RpcResponse;

public class AppLaunchInfoResponseData extends RpcResponse<AppLaunchInfo> {
}
