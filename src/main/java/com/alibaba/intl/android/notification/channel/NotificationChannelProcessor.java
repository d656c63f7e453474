package com.alibaba.intl.android.notification.channel;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the notification channels the channel creators register and creates them in one pass.
 * Channels exist from Android 8.0 on; before that there is nothing to create. A channel two
 * creators register is created once.
 */
public class NotificationChannelProcessor {

    private final Map<String, String> mNames = new LinkedHashMap<>();
    private final Map<String, Integer> mImportance = new HashMap<>();

    public void addChannel(String channelId, String name, int importance) {
        mNames.put(channelId, name);
        mImportance.put(channelId, importance);
    }

    public void executeCreateChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || mNames.isEmpty()) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        List<NotificationChannel> channels = new ArrayList<>();
        for (Map.Entry<String, String> entry : mNames.entrySet()) {
            channels.add(new NotificationChannel(entry.getKey(), entry.getValue(), mImportance.get(entry.getKey())));
        }
        manager.createNotificationChannels(channels);
    }
}
