// Stand-in for the Umeng common SDK's UMConfigure: remembers the pre-init and init (app key,
// channel, device type) and answers the device's OAID. Nothing is reported anywhere; this device
// has no OAID service, so getOaid answers null.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;
    public static final int DEVICE_TYPE_BOX = 2;

    public interface OnGetOaidListener {
        void onGetOaid(String oaid);
    }

    private static volatile String appKey;
    private static volatile String channel;
    private static volatile boolean initialized;

    public static void preInit(Context context, String appKey, String channel) {
        if (context == null || appKey == null || appKey.isEmpty()) {
            throw new IllegalArgumentException("context and appKey are required");
        }
        UMConfigure.appKey = appKey;
        UMConfigure.channel = channel;
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        preInit(context, appKey, channel);
        initialized = true;
    }

    public static boolean isInit() {
        return initialized;
    }

    public static String getChannel() {
        return channel;
    }

    public static void getOaid(Context context, OnGetOaidListener listener) {
        if (listener == null) {
            return;
        }
        new Thread(() -> listener.onGetOaid(null), "umeng-oaid").start();
    }
}
