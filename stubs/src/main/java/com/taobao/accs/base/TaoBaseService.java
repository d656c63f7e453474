// Stand-in for the ACCS SDK: the service the persistent channel delivers its callbacks to.
// Without a channel nothing calls it by itself; the callbacks are plain hooks for subclasses.
package com.taobao.accs.base;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Map;

public abstract class TaoBaseService extends Service {

    public enum ExtHeaderType {
        TYPE_BUSINESS,
        TYPE_TAG
    }

    public static class ExtraInfo {
        public int connType;
        public String fromHost;
        public String fromPackage;
        public Map<ExtHeaderType, String> extHeader;
    }

    public static class ConnectInfo {
        public String host;
        public boolean isInapp;
        public boolean isCenterHost;
        public boolean connected;
        public int errorCode;
        public String errordetail;

        @Override
        public String toString() {
            return "ConnectInfo{host=" + host + ", isInapp=" + isInapp + ", isCenterHost=" + isCenterHost
                    + ", connected=" + connected + ", errorCode=" + errorCode + ", errordetail=" + errordetail + "}";
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onData(String serviceId, String userId, String dataId, byte[] data, ExtraInfo extraInfo) {
    }

    public void onBind(String serviceId, int errorCode, ExtraInfo extraInfo) {
    }

    public void onUnbind(String serviceId, int errorCode, ExtraInfo extraInfo) {
    }

    public void onSendData(String serviceId, String dataId, int errorCode, ExtraInfo extraInfo) {
    }

    public void onResponse(String serviceId, String dataId, int errorCode, byte[] data, ExtraInfo extraInfo) {
    }

    public void onConnected(ConnectInfo connectInfo) {
    }

    public void onDisconnected(ConnectInfo connectInfo) {
    }

    public void onAntiBrush(boolean isBrushMember, ExtraInfo extraInfo) {
    }
}
