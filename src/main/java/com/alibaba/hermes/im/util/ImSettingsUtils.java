/*
 * Helpers for IM notifications and send guarding. createImChannel registers a high-importance
 * offline-message channel, and monitorChannelConfig reports the notification switch and each
 * channel's state on icon launches. checkAvoidSendImMessage blocks sending during monkey test runs
 * except to six fixed accounts. Channel creation failures are reported through ImUtils.monitorUT
 * instead of propagating.
 */
package com.alibaba.hermes.im.util;

import android.alibaba.track.base.model.TrackMap;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.media.AudioAttributes;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;

import com.galnetra.android.app.R;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.android.sourcingbase.utils.AppStartMonitor;
import com.alibaba.openatm.util.ImUtils;

import java.util.List;

import unnamed.ChannelRegistrar;
import unnamed.MonkeyUtils;
import unnamed.NotificationChannelFactory;
import unnamed.ToastHelper;

public class ImSettingsUtils {
    public static final int MSG_TIP_INTEVAL_TIME = 2000;

    public interface ImSettingsConfig {
        boolean isImNotifyStatus(); //通知开关
        boolean isImSetPcOnlineNotify(); //PC在线通知开关
    }

    /**
     * With no target id no allowed account matches, so this returns true whenever a monkey test is
     * detected.
     */
    public static boolean checkAvoidSendImMessage() {
        return checkAvoidSendImMessage(null);
    }

    public static void createImChannel() {
        // Notification channels exist only from Android O; older versions do nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();
                ChannelRegistrar.register();

                NotificationChannel channel1 = NotificationChannelFactory.create(
                        "chat_offline_msg",
                        SourcingBase.getInstance().getApplicationContext().getString(R.string.im_chat_offline_msg_channel),
                        NotificationManagerCompat.IMPORTANCE_HIGH);
                channel1.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channel1.enableVibration(true);
                // The pattern waits 500 ms, vibrates 500 ms, then waits 500 ms.
                channel1.setVibrationPattern(new long[]{500, 500, 500});
                NotificationManagerCompat.from(SourcingBase.getInstance().getApplicationContext()).createNotificationChannel(channel1);
            } catch (Throwable t) {
                ImUtils.monitorUT("create_im_channel_error", new TrackMap("error", t.toString()));
            }
        }
    }

    public static void monitorChannelConfig() {
        // Only launches from the app icon are reported.
        if (!AppStartMonitor.getInstance().isLaunchByIcon()) {
            return;
        }
        NotificationManagerCompat manager = NotificationManagerCompat.from(SourcingBase.getInstance().getApplicationContext());
        TrackMap map = new TrackMap("main_switch", manager.areNotificationsEnabled() ? "true" : "false");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            List<NotificationChannel> channels = manager.getNotificationChannels();
            StringBuilder sb = new StringBuilder();
            for (NotificationChannel channel : channels) {
                // Each channel becomes a name/id/enable/badge/vibrate record, where enable is true
                // unless importance is NONE. Records end with the *#* separator, including the
                // last one.
                sb.append("name:").append(channel.getName()).append(";id:").append(channel.getId()).append(";enable:").append(channel.getImportance() != NotificationManagerCompat.IMPORTANCE_NONE)
                        .append(";canShowBadge:").append(channel.canShowBadge()).append(";canVibrate:").append(channel.shouldVibrate());
                sb.append("*#*");
            }
            map.addMap("desc", sb.toString());
        }

        ImUtils.monitorUT("notification_channel_config", map);
    }

    /**
     * True only for the six listed ids; null matches none of them.
     */
    public static boolean monkeyEnableAccount(String targetAliId) {
        return "1000000001".equals(targetAliId) || "1000000002".equals(targetAliId) || "1000000003".equals(targetAliId)
                || "1000000004".equals(targetAliId) || "1000000005".equals(targetAliId) || "1000000006".equals(targetAliId);
    }
    public static boolean checkAvoidSendImMessage(@Nullable String targetAliId) {
        Application application = SourcingBase.getInstance().getApplicationContext();
        // Outside monkey test runs nothing is blocked.
        if (MonkeyUtils.isMonkeyTest(application)) {

            // Allowed targets are tracked as MonkeyImSendMsg and sending proceeds; any other
            // target gets a toast and is blocked.
            if (monkeyEnableAccount(targetAliId)) {
                TrackMap map = new TrackMap("targetAliId", targetAliId);
                ImUtils.monitorUT("MonkeyImSendMsg", map);
                return false;
            }

            ToastHelper.showToast(application, "Monkey avoid send message");
            return true;
        }
        return false;
    }
}
