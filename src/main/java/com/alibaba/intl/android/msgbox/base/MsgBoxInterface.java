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
