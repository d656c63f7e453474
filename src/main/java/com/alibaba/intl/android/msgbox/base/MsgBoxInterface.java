package com.alibaba.intl.android.msgbox.base;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.galnetra.android.app.R;

/**
 * The message box's notification settings: the app-level switch for all notifications, the chat
 * message switch and the message sound switch, kept on the device. All are on until turned off.
 */
public class MsgBoxInterface {

    private static final String SP_NAME = "msgbox_settings";
    private static final String KEY_APP_NOTIFICATION_ALL_OPEN = "is_app_notification_all_open";
    private static final String KEY_CHAT_MSG_SWITCH = "chat_msg_switch";
    private static final String KEY_MSG_SOUND_SWITCH = "msg_sound_switch";
    /** Do-not-disturb window, minutes of the day; none until set. */
    private static final String KEY_DISTURB_START = "disturb_start_minute";
    private static final String KEY_DISTURB_END = "disturb_end_minute";

    /** Ids of the push messages read, one set per message type. */
    private static final String KEY_READ_PUSH_PREFIX = "read_push_ids_";

    private static final MsgBoxInterface INSTANCE = new MsgBoxInterface();

    public static MsgBoxInterface getInstance() {
        return INSTANCE;
    }

    private SharedPreferences getPreferences() {
        return SourcingBase.getInstance().getApplicationContext()
                .getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public boolean isAppNotificationAllOpen() {
        return getPreferences().getBoolean(KEY_APP_NOTIFICATION_ALL_OPEN, true);
    }

    public boolean isChatMsgSwitchOn() {
        return isAppNotificationAllOpen() && getPreferences().getBoolean(KEY_CHAT_MSG_SWITCH, true);
    }

    public boolean isMsgSoundSwitchOn() {
        return getPreferences().getBoolean(KEY_MSG_SOUND_SWITCH, true);
    }

    /**
     * Whether now falls in the do-not-disturb window (a window may pass midnight, e.g. 22:00 to
     * 08:00). False when no window is set.
     */
    public boolean isInDisturbArea() {
        SharedPreferences sp = getPreferences();
        int start = sp.getInt(KEY_DISTURB_START, -1);
        int end = sp.getInt(KEY_DISTURB_END, -1);
        if (start < 0 || end < 0 || start == end) {
            return false;
        }
        java.util.Calendar now = java.util.Calendar.getInstance();
        int minute = now.get(java.util.Calendar.HOUR_OF_DAY) * 60 + now.get(java.util.Calendar.MINUTE);
        return start < end ? minute >= start && minute < end : minute >= start || minute < end;
    }

    /**
     * Marks the push message msgId (of type msgType) as read: its id is kept with the read ones
     * of its type.
     */
    public void readPushMessage(String msgId, String msgType) {
        if (msgId == null) {
            return;
        }
        String key = KEY_READ_PUSH_PREFIX + msgType;
        java.util.Set<String> read = new java.util.HashSet<>(getPreferences().getStringSet(key, java.util.Collections.<String>emptySet()));
        read.add(msgId);
        getPreferences().edit().putStringSet(key, read).apply();
    }

    /** Broadcast (local) that tells open message-box pages a push arrived, so they reload. */
    public static final String ACTION_PUSH_MESSAGE_ARRIVED = "com.alibaba.intl.android.msgbox.PUSH_MESSAGE_ARRIVED";

    /** A push arrived: open message-box pages are told to reload. */
    public void notifyPushMessageArrived(Context context) {
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new android.content.Intent(ACTION_PUSH_MESSAGE_ARRIVED));
    }

    /** The main page loads the push messages: open message-box pages are told to reload them. */
    public void loadPushMessageAsync() {
        notifyPushMessageArrived(SourcingBase.getInstance().getApplicationContext());
    }

    /**
     * Turns on every app-level notification switch.
     *
     * @param showTip whether to tell the user it is done (no system setting is left to change)
     */
    public void openAppAllNotificationPermission(Activity activity, boolean showTip) {
        getPreferences().edit()
                .putBoolean(KEY_APP_NOTIFICATION_ALL_OPEN, true)
                .putBoolean(KEY_CHAT_MSG_SWITCH, true)
                .apply();
        if (showTip && activity != null) {
            Toast.makeText(activity, R.string.msgbox_notification_turned_on, Toast.LENGTH_SHORT).show();
        }
    }
}
