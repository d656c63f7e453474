// Stand-in for RiverLogger's socket callback (what its remote socket reports to its channel).
package com.taobao.android.riverlogger.remote;

public interface WebSocketCallback {
    void onSocketOpen();

    void onSocketMessage(String message);

    void onSocketClose(int code, String reason);

    void onSocketError(String msg);
}
