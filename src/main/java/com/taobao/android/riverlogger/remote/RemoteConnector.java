// Stand-in for RiverLogger's remote connector (the SDK class that owns the remote-debug channel). It sits in
// src/main/java because it creates the tree's own RemoteChannel. One channel at a time: connect() opens it
// to the info's server and reports the first open (or a bad target) to the callback; disconnect() closes it.
package com.taobao.android.riverlogger.remote;

import android.util.Log;

import com.taobao.android.riverlogger.RVLRemoteConnectCallback;
import com.taobao.android.riverlogger.RVLRemoteInfo;

public final class RemoteConnector {
    private static RemoteChannel channel;

    private RemoteConnector() {
    }

    public static synchronized void connect(RVLRemoteInfo info, RVLRemoteConnectCallback callback) {
        if (info == null) {
            if (callback != null) {
                callback.finish(false, "invalid remote info");
            }
            return;
        }
        if (channel != null) {
            if (channel.getUrl().equals(info.url)) {
                if (callback != null) {
                    callback.finish(true, null);
                }
                return;
            }
            channel.close();
        }
        channel = new RemoteChannel(info.url, info.commandFilter);
        channel.setConnectCallback(callback);
    }

    public static synchronized void disconnect(String reason) {
        Log.d("RiverLogger", "remote disconnect: " + reason);
        RemoteChannel c = channel;
        channel = null;
        if (c != null) {
            c.close();
        }
    }
}
