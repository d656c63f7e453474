// Stand-in for the UC crash SDK: an instance per process holding the header fields its crash
// reports carry; nothing is uploaded.
package com.uc.crashsdk.export;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class CrashApi {
    private static CrashApi sInstance;

    private final String appId;
    private final Map<String, String> headers = new LinkedHashMap<>();

    private CrashApi(String appId) {
        this.appId = appId;
    }

    public static synchronized CrashApi createInstanceEx(Context context, String appId, boolean debug) {
        if (sInstance == null) {
            sInstance = new CrashApi(appId);
        }
        return sInstance;
    }

    /** The instance createInstanceEx made; null before. */
    public static synchronized CrashApi getInstance() {
        return sInstance;
    }

    public synchronized void addHeaderInfo(String key, String value) {
        headers.put(key, value);
    }

    public synchronized Map<String, String> getHeaderInfo() {
        return new LinkedHashMap<>(headers);
    }
}
