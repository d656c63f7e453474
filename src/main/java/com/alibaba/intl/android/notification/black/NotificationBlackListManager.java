package com.alibaba.intl.android.notification.black;

import android.os.Build;

import com.alibaba.intl.android.notification.black.model.NotificationBlackDevice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Devices on which notifications (or their custom views) misbehave, registered at start-up.
 */
public class NotificationBlackListManager {

    private static final NotificationBlackListManager INSTANCE = new NotificationBlackListManager();
    private final List<NotificationBlackDevice> mBlackDevices = new CopyOnWriteArrayList<>();

    public static NotificationBlackListManager getInstance() {
        return INSTANCE;
    }

    public void registerBlackDevice(NotificationBlackDevice device) {
        if (device != null) {
            mBlackDevices.add(device);
        }
    }

    /**
     * @param type a {@link NotificationBlackDevice} type bit
     * @return true when this device is black-listed for that type on its API level
     */
    public boolean isCurrentInBlackList(int type) {
        for (NotificationBlackDevice device : mBlackDevices) {
            if (device.matches(Build.BRAND, Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT, type)) {
                return true;
            }
        }
        return false;
    }
}
