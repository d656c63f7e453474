// Stand-in for RiverLogger's remote-debug connect callback.
package com.taobao.android.riverlogger;

public interface RVLRemoteConnectCallback {
    void finish(boolean success, String msg);
}
