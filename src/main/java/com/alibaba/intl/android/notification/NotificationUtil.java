/*
 * Decides whether to show a guide dialog asking the user to turn notifications on, shows it, and
 * can send the user to the system settings page for this app. shouldShowGuide turns the
 * system-wide switch and the in-app switch into a type code. checkAndShowGuide then cancels that
 * code while a stored sleep deadline is still ahead or after three recorded openings, sends a
 * monitoring event, and builds the dialog fragment only when the remote switch and test bucket
 * allow it. The open count, last open time, sleep deadline and first-show flag live in preferences
 * under the keys below; the setters here write some of them and the checks read them.
 */
package com.alibaba.intl.android.notification;

import android.alibaba.ab.interfaces.ABTestInterface;
import android.alibaba.hermesbase.base.HermesInterface;
import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentManager;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.msgbox.base.MsgBoxInterface;
import com.alibaba.intl.android.notification.dialog.NotificationGuideDialogFragment;
import com.alibaba.intl.android.notification.dialog.NotificationGuideProcessor;

import java.util.List;

import unnamed.PreferenceHelper;

public class NotificationUtil {

    public static final String NOTIFICATION_DIALOG_OPEN_TIMES = "notificationDialogOpenTimes";

    public static final String NOTIFICATION_DIALOG_OPEN_LAST_TIME = "notificationDialogOpenLastTime";

    public static final String IS_SYSTEM_NOTIFICATION_OPEN = "is_system_notification_open";

    public static final String IS_NOTIFICATION_GUIDE_FIRST_SHOW = "is_notification_guide_first_show";

    public static final String IS_APP_NOTIFICATION_ALL_OPEN = "is_app_notification_all_open";

    public static final String IS_NOTIFICATION_GUIDE_NO_MORE_REMIND = "is_notification_guide_no_more_remind";

    public static final String LONG_SLEEPING_TIME = "SYSTEM_NOTIFICATION_CHECK_SLEEPING_TIME";


    /**
     * The type codes are meant to be added: system closed (2) plus app closed (1) gives 3, which
     * is BOTH_SYSTEM_AND_APP_CLOSED, and 0 means nothing is off.
     */
    public static final int NOT_SHOW_GUIDE = 0;
    public static final int APP_NOTIFICATION_CLOSED = 1;
    public static final int SYSTEM_NOTIFICATION_CLOSED = 2;
    public static final int BOTH_SYSTEM_AND_APP_CLOSED = 3;

    /**
     * Uses ic_push unless that drawable resolves to null, in which case the launcher icon stands
     * in.
     */
    public static int getAvailablePushIcon(Context context) {
        if (context.getResources().getDrawable(R.drawable.ic_push) != null) {
            return R.drawable.ic_push;
        }
        return R.drawable.ic_launcher;
    }

    /**
     * Tries the app-details settings page for this package first, and falls back to the general
     * settings screen when no activity resolves that intent; each branch sends its own monitoring
     * event so the two outcomes can be told apart.
     */
    public static void goSystemNotificationPermissionActivity(Context context) {
        // Held outside the try so the catch block can report which settings action was being
        // launched when something failed.
        String action = null;
        try {
            Intent intent;
            action = "android.settings.APPLICATION_DETAILS_SETTINGS";
            intent = buildApplicationDetailIntent(context);
            if (getIntentReceiversCount(context, intent) > 0) {
                MonitorTrackInterface.getInstance().sendCustomEvent("notification_system_permission_to_detail_setting", new TrackMap());
            } else {
                MonitorTrackInterface.getInstance().sendCustomEvent("notification_system_permission_to_custom_setting", new TrackMap());
                action =  "android.settings.SETTINGS";
                intent = buildSettingIntent(context);
            }
            // Required because the context may not be an Activity, and Android rejects starting an
            // activity from a non-Activity context without a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // Any launch failure is swallowed here; the caller gets no signal beyond the
            // monitoring event carrying the error text and the action.
            String extraInfo = e.toString();
            MonitorTrackInterface.getInstance().sendCustomEvent("notification_system_permission",  new TrackMap("error", extraInfo).addMap("action", action));
        }

    }

    private static Intent buildApplicationDetailIntent(Context context) {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        // The "package:" URI points the details page at this app rather than at some other
        // package.
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        return intent;
    }

    private static Intent buildSettingIntent(Context context) {
        Intent intent = new Intent("android.settings.SETTINGS");
        return intent;
    }

    /**
     * Asks the package manager which activities can handle the intent, limited to those accepting
     * the default category. It returns their count, and 0 on a null or empty result or on any
     * exception; the exception is reported with the action, which is the text "null" when no
     * intent was given.
     */
    private static int getIntentReceiversCount(Context context, Intent intent) {
        String action = null;
        if (intent == null) {
            action = "null";
        } else {
            action = intent.getAction();
        }
        try {
            // 查询能响应该 Intent 的 Activity
            List<ResolveInfo> intentReceivers = context.getPackageManager()
                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (intentReceivers != null && intentReceivers.size() > 0) {
                return intentReceivers.size();
            }
        } catch (Exception e) {
            String errorInfo = e.toString();
            MonitorTrackInterface.getInstance().sendCustomEvent("notification_system_permission_receiver",
                    new TrackMap("error", errorInfo).addMap("action", String.valueOf(action)));
        }
        return 0;
    }

    /**
     * Any Throwable, for example an API that is missing on the device, is treated as enabled, so a
     * failure here never by itself triggers the guide.
     */
    public static boolean isSystemNotificationEnabled(Context context) {
        try {
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        } catch (Throwable throwable) {
             // 接口不存在 或者 手机异常　则默认打开
            return true;
        }
    }

    public static void setSystemNotificationOpen(Context context, boolean systemNotificationOpen) {
        PreferenceHelper.putBoolean(context, IS_SYSTEM_NOTIFICATION_OPEN, systemNotificationOpen);
    }

    /**
     * Reports true when no value has been stored yet.
     */
    public static boolean isSystemNotificationOpenFromCache(Context context) {
        return PreferenceHelper.getBoolean(context, IS_SYSTEM_NOTIFICATION_OPEN, true);
    }

    /**
     * 通知总开关 以及 app 通知 是否都打开
     */
    public static int shouldShowGuide(Context context) {

        // Worked cases: system off and app on gives 0 + 2 = 2; both off gives 3; both on stays 0.
        int showType = NOT_SHOW_GUIDE;

        boolean isSystemNotificationOpen = isSystemNotificationEnabled(context);

        if (!isSystemNotificationOpen) {
            showType += SYSTEM_NOTIFICATION_CLOSED;
        }

        boolean isAppNotificationOpen = MsgBoxInterface.getInstance().isAppNotificationAllOpen();

        if (!isAppNotificationOpen) {
            showType += APP_NOTIFICATION_CLOSED;
        }

        return showType;
    }

    /**
     * The remote "push_open_dialog_close" switch wins. When it is on, no dialog is shown;
     * otherwise the dialog is shown only for the "show" bucket, and a null bucket yields false
     * because equals is called on the literal.
     */
    private static boolean shouldDialogOpen() {
        if (HermesInterface.getInstance().enableByOrangeConfig("chatConfig", "push_open_dialog_close", false)) {
            return false;
        }
        return "show".equals(ABTestInterface.getInstance().getBucket("buyer_im_push_dialog_open_old"));
    }

    /**
     * Maps numeric scene codes to the scene tags used in tracking and by the click processor.
     * Codes 4 to 9 and any other unknown value become "default"; for example 11 becomes
     * "buynow_order_success".
     */
    public static boolean checkAndShowGuide(Context context, FragmentManager fragmentManager, int dialogShowScene) {

        String showScene = null;
        switch (dialogShowScene) {
            case 0:
                showScene = "im_chat";
                break;
            case 1:
                showScene = "send_inquiry";
                break;
            case 2:
                showScene = "reply_inquiry";
                break;
            case 3:
                showScene = "weex";
                break;
            case 10:
                showScene = "inquiry_success";
                break;
            case 11:
                showScene = "buynow_order_success";
                break;
            case 12:
                showScene = "po_order_success";
                break;
            case 13:
                showScene = "pay_success";
                break;
            case 14:
                showScene = "order_detail";
                break;
            case 15:
                showScene = "inquiry_detail";
                break;
            default:
                showScene = "default";
                break;
        }
        return checkAndShowGuide(context, fragmentManager, showScene);

    }

    /**
     * im消息中心设置大弹窗
     * @return 是否展示引导
     */
    public static boolean checkAndShowGuide(Context context, FragmentManager fragmentManager, String showScene) {

        // shouldShow records whether any switch is off before throttling, and isShow records
        // whether the guide survives throttling; both are tracked so the monitor can separate
        // throttled cases from cases where nothing was off.
        boolean shouldShow = false;

        int showType = shouldShowGuide(context);

        if (showType != NOT_SHOW_GUIDE) {
            shouldShow = true;
        }

        if (shouldShow) {
            boolean isSystemNotificationCheckSleeping = isSystemNotificationCheckSleeping(context);
            int dialogShowTime = getNotificationGuideDialogOpenTimes(context);
            // Example: with both switches off (type 3) and an open count already at 3, the type is
            // reset to 0 and nothing is shown, even though shouldShow stays true.
            if (isSystemNotificationCheckSleeping || dialogShowTime >= 3) {
                showType = NOT_SHOW_GUIDE;
            }
        }

        boolean isShow = false;

        if (showType != NOT_SHOW_GUIDE) {
            isShow = true;
        }

        TrackMap trackMap = new TrackMap();
        trackMap.addMap("showType", showType);
        trackMap.addMap("shouldShow", shouldShow);
        trackMap.addMap("isShow", isShow);
        trackMap.addMap("show_sence", showScene);
        // The day gap is 0 when no last-open time has been stored, because the stored value then
        // defaults to the current time.
        trackMap.addMap("open_times", getNotificationGuideDialogOpenTimes(context));
        trackMap.addMap("open_during", getNotificationGuideDialogOpenGap(context));

        MonitorTrackInterface.getInstance().sendCustomEvent("notification_guide_check_monitor", trackMap);
        if (!isShow) {
            return false;
        }

        // From here on the method returns true whether or not the remote switch and bucket let the
        // dialog be built.
        if (shouldDialogOpen()) {
            NotificationGuideDialogFragment fragment = new NotificationGuideDialogFragment();
            // Not cancelable, so back presses and outside touches do not dismiss it; only the
            // dialog's own buttons, handled through the processor, close it.
            fragment.setCancelable(false);
            Bundle bundle = new Bundle();
            bundle.putInt("dialog_show_type", showType);
            // Defaults to true when never stored. The same flag goes into the fragment arguments
            // and into the processor so both see one value.
            boolean immediatelyShow = PreferenceHelper.getBoolean(context,
                    IS_NOTIFICATION_GUIDE_FIRST_SHOW, true);
            bundle.putBoolean("dialog_is_first_show", immediatelyShow);
            fragment.setArguments(bundle);
            fragment.setClickListener(new NotificationGuideProcessor(showScene, showType, immediatelyShow));
            fragment.show(fragmentManager, "NotificationGuideDialogFragment");
        }

        return true;
    }

    /**
     * Whole days since the last recorded opening, truncated by integer division: a gap of 36 hours
     * gives 1 and a gap of 23 hours gives 0.
     */
    public static long getNotificationGuideDialogOpenGap(Context context) {
        long lastTimeStamp = PreferenceHelper.getLongWithDefault(context, NOTIFICATION_DIALOG_OPEN_LAST_TIME,
                System.currentTimeMillis());
        long current = System.currentTimeMillis();
        long day = (current - lastTimeStamp) / (1000l * 60 * 60 * 24);
        return day;
    }

    public static void setNotificationGuideDialogOpenLastDate(Context context) {
        PreferenceHelper.putLong(context, NOTIFICATION_DIALOG_OPEN_LAST_TIME, System.currentTimeMillis());
    }

    public static int getNotificationGuideDialogOpenTimes(Context context) {
        return PreferenceHelper.getIntWithDefault(context, NOTIFICATION_DIALOG_OPEN_TIMES, 0);
    }

    public static void setNotificationGuideDialogOpenTimes(Context context, int times) {
        PreferenceHelper.putInt(context, NOTIFICATION_DIALOG_OPEN_TIMES, times);
    }

    public static boolean isNotificationGuideNoMoreRemind(Context context) {
        return PreferenceHelper.getBoolean(context, IS_NOTIFICATION_GUIDE_NO_MORE_REMIND, false);
    }

    public static void systemNotificationCheckSleepingTillDaysOffset(Context context, int days) {
        // days * 3600 * 1000 is computed in int before the 24L widens it, so the result is exact
        // only while days * 3,600,000 fits in an int (up to 596 days). For 7 days the deadline is
        // now plus 604,800,000 ms.
        PreferenceHelper.putLong(context, LONG_SLEEPING_TIME, System.currentTimeMillis() + days * 3600 * 1000 * 24L);
    }

    /**
     * Counts as sleeping up to and including the stored deadline moment; once the current time
     * passes it, checks resume.
     */
    public static boolean isSystemNotificationCheckSleeping(Context context) {
        long LATEST_CHECK_PERMISSION_TIME = PreferenceHelper.getLong(context, LONG_SLEEPING_TIME);
        return System.currentTimeMillis() <= LATEST_CHECK_PERMISSION_TIME;
    }
}
