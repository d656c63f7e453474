// Stand-in for the device-security SDK's online host choice (com.taobao.dp.OnlineHost): the project's
// code only passes a host on to the SDK, so no hosts are named here.
package com.taobao.dp;

public enum OnlineHost {
}
