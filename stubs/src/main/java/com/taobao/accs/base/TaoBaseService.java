// Stand-in for the ACCS SDK: the service the persistent channel delivers its callbacks to. Data
// that ACCSClient.deliver hands over arrives as a start command and is passed to onData; the other
// callbacks are plain hooks for subclasses.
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

    public static final String EXTRA_COMMAND = "accs_command";
    public static final String COMMAND_DATA = "data";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && COMMAND_DATA.equals(intent.getStringExtra(EXTRA_COMMAND))) {
            ExtraInfo extraInfo = new ExtraInfo();
            extraInfo.fromHost = intent.getStringExtra("fromHost");
            extraInfo.fromPackage = intent.getStringExtra("fromPackage");
            extraInfo.extHeader = (Map<ExtHeaderType, String>) intent.getSerializableExtra("extHeader");
            onData(intent.getStringExtra("serviceId"), intent.getStringExtra("userId"),
                    intent.getStringExtra("dataId"), intent.getByteArrayExtra("data"), extraInfo);
        }
        return START_NOT_STICKY;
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
