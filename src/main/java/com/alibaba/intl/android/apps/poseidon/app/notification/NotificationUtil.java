/*
 * Posts app notifications and offers static helpers that clear notifications, attach a push
 * message id to an intent and track whether system notifications are enabled. A single instance,
 * built from the application context, wraps a NotificationService. notifyNotification picks the
 * sound, posts through that service and, on success, sends a tracking event. The sound choice
 * depends on the time of the previous call stored on the instance, so all calls share that timing
 * state.
 */
package com.alibaba.intl.android.apps.poseidon.app.notification;

import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.galnetra.cn.android.app.R;
import com.alibaba.hermes.im.notification.ImNotificationController;
import com.alibaba.hermes.im.push.ImNotificationDisplayer;
import com.alibaba.intl.android.apps.poseidon.app.notification.displayer.InquiryNotificationDisplayer;
import com.alibaba.intl.android.msgbox.base.MsgBoxInterface;
import com.alibaba.intl.android.notification.INotificationManager;
import com.alibaba.intl.android.notification.NotificationService;
import com.alibaba.intl.android.notification.NotificationUtils;
import com.alibaba.intl.android.notification.builder.NotificationBuilder;
import com.alibaba.intl.android.notification.pojo.PushMessage;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;

import java.util.HashMap;

public class NotificationUtil implements INotificationManager {
    
    public static final  String NOTIFY_TAG                    = "notify_tag";
    /**
     * Last status seen by trackSystemNotificationStatus. It is null until the first call, so the
     * first call always sends an event.
     */
    private static       Boolean sNotificationStatus;
    private static final String  TAG                          = "NotificationUtil";
    private static       NotificationUtil mgr;
    /**
     * elapsedRealtime of the previous notifyNotification call, 0 before any call.
     */
    private        long                     LAST_NOTIFY_SOUND_TIME = 0;
    private        Uri                      mOldSoundUri;
    private        Context           context;
    protected      NotificationService       mNotificationManager;
    
    private NotificationUtil(Context context) {
        this.context = context;
        mNotificationManager = new NotificationService(context);
    }
    
    /**
     * Copies AliAgooMsgID from the message's IM push extras onto the intent. It does nothing when
     * the intent, message, map or id is null or empty.
     */
    public static void addAliAgooMsgID(Intent intent, PushMessage pushMessage) {
        // add AliAgooMsgID
        if (intent != null && pushMessage != null) {
            final HashMap<String, String> imPushExtraMap = pushMessage.getImPushExtraMap();
            if (imPushExtraMap != null) {
                final String aliAgooMsgId = imPushExtraMap.get("AliAgooMsgID");
                if (!TextUtils.isEmpty(aliAgooMsgId)) {
                    intent.putExtra("AliAgooMsgID", aliAgooMsgId);
                }
            }
        }
    }
    
    public static void clearAllNotification(Context context) {
        // Any failure from the system service is ignored.
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancelAll();
            }
        } catch (Throwable e) {
        }
    }
    
    public static void clearImAndInquiryNotification(final Context context) {
        // Ids cleared: the messenger tab string id used as a notification id, the IM message id
        // and the inquiry id.
        final int[] ids = new int[]{
                R.string.tabbar_messenger,
                ImNotificationDisplayer.IM_MESSAGE_NOTIFY_ID,
                InquiryNotificationDisplayer.INQUIRY_NOTIFY_ID
        };
        // Clearing waits until the calling thread's message queue goes idle, so the caller must be
        // on a thread with a Looper. Returning false removes the handler after its single run.
        Looper.myQueue().addIdleHandler(() -> {
            for (int id : ids) {
                NotificationUtils.cleanNotification(context, id);
            }
            return false;
        });
    }
    
    /**
     * Created lazily under synchronization. The first caller's application context is kept, and
     * later context arguments are ignored.
     */
    public static synchronized NotificationUtil getInstance(Context context) {
        if (mgr == null) {
            mgr = new NotificationUtil(context.getApplicationContext());
        }
        return mgr;
    }
    
    private Uri getOldSoundUri() {
        if (mOldSoundUri == null) {
            // Points at the raw resource named msg in this app's package.
            mOldSoundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/msg");
        }
        return mOldSoundUri;
    }
    
    /**
     * Reads the current system setting and stores it both in the library and in
     * sNotificationStatus. It sends a tracking event only when the status differs from the
     * previous call, so calls seeing true, true, false send events on the first and third. Any
     * exception yields false.
     */
    public static boolean trackSystemNotificationStatus(Context context) {
        try {
            Boolean last = sNotificationStatus;
            boolean now = com.alibaba.intl.android.notification.NotificationUtil.isSystemNotificationEnabled(context);
            com.alibaba.intl.android.notification.NotificationUtil.setSystemNotificationOpen(context, now);
            sNotificationStatus = now;
            if (last != null && last == now) {
                return now;
            }
            TrackMap trackMap = new TrackMap("switch", now ? "open" : "close");
            MonitorTrackInterface.getInstance().sendCustomEvent("ASCUserNotificationSwitch", trackMap);
            return now;
        } catch (Exception e) {
            return false;
        }
    }
    
    @Override
    public void notifyNotification(Notification notification, NotificationBuilder builder) {
        if (notification == null || builder == null) {
            return;
        }
        
        String notifyTag = builder.getNotifyTag();
        int notifyId = builder.getId();
        boolean msgSoundSwitchOn = MsgBoxInterface.getInstance().isMsgSoundSwitchOn();
        // True when more than 500 ms have passed since the previous call. With the stored time at
        // 0, the first call passes once the device has been up for 500 ms.
        boolean gapOverLimit = SystemClock.elapsedRealtime() - LAST_NOTIFY_SOUND_TIME > 500;
        try {
            // the legacy sound is only set when notifications are more than 500 ms apart
            if (gapOverLimit) {
                // With the message-sound switch on, the sound is cleared. The legacy raw sound
                // plays only when the switch is off and the gap is large enough.
                if (msgSoundSwitchOn) {
                    notification.sound = null;
                } else {
                    notification.sound = getOldSoundUri();
                }
            } else {
                notification.sound = null;
            }
            // Updated on every call, even silent ones, so in a burst spaced under 500 ms apart
            // every notification after the first stays silent.
            LAST_NOTIFY_SOUND_TIME = SystemClock.elapsedRealtime();
            if (ImLog.debug()) {
                ImLog.dMsg(TAG, "notifyNotification. notifyId=" + notifyId + ",notifyTag=" + notifyTag
                        + ",msgSoundSwitchOn=" + msgSoundSwitchOn + ",gapOverLimit=" + gapOverLimit);
            }
            if (mNotificationManager != null) {
                // An empty tag becomes null, so the notification is keyed by its id alone.
                if (TextUtils.isEmpty(notifyTag)) {
                    notifyTag = null;
                }
                // Tracking runs only when the service reports that the notification was posted.
                if (mNotificationManager.notify(notifyTag, notifyId, notification)) {
                    // Holds the value of isInDisturbArea and is sent as the disturb field.
                    boolean notInDisturbArea = MsgBoxInterface.getInstance().isInDisturbArea();
                    // strategy2 is the V3 bucket while the user stays on a no-notification page,
                    // and otherwise the literal NotCallBucket.
                    String notCallBucket =
                            ImNotificationController.stayInNoNotificationPage() ?
                                    ImNotificationController.getBucketV3()
                                    : "NotCallBucket";
                    
                    ImUtils.monitorUT(
                            "ASCInAppNotification",
                            new TrackMap("type", "ATM")
                                    .addMap("action", "show")
                                    .addMap("strategy2", notCallBucket)
                                    .addMap("msgId", builder.getMsgId())
                                    .addMap("msgSoundSwitchOn", msgSoundSwitchOn)
                                    .addMap("topPage", ImNotificationController.getNotifyPage())
                                    .addMap("foreground", ImUtils.foreground())
                                    .addMap("disturb", notInDisturbArea)
                    );
                }
            } else {
                if (ImLog.debug()) {
                    ImLog.eMsg(TAG, "notifyNotification. mNotificationManager null");
                }
            }
        } catch (Throwable throwable) {
            // When ImLog debugging is on, the failure is rethrown. Otherwise it is swallowed and
            // the notification may not be shown.
            if (ImLog.debug()) {
                throw throwable;
            }
        }
    }
}
