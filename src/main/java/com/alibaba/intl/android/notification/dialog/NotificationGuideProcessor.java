/*
 * Turns the guide dialog's callbacks into tracking logs and stored counter updates, and turns an
 * OK click into permission actions. The close type and scene given to the constructor go into
 * every log's extra map, together with the stored open count and gap, which are read at the moment
 * of logging. Each time the dialog resumes, it logs a page view first and only then increments the
 * open count and records the last-open date. So the count in that log is the value from before
 * this opening.
 */
package com.alibaba.intl.android.notification.dialog;

import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.alibaba.track.base.model.TrackPageInfo;
import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.msgbox.base.MsgBoxInterface;
import com.alibaba.intl.android.notification.NotificationUtil;

import unnamed.PreferenceHelper;

public class NotificationGuideProcessor implements NotificationGuideDialogFragment.ClickListener {
    /**
     * Page name used both for click events and for the page-resume record of the dialog fragment.
     */
    public static final String PAGE_NAME = "Page_Notification_Guide";
    private static final int APP_NOTIFICATION_CLOSED = 1;
    private static final int SYSTEM_NOTIFICATION_CLOSED = 2;
    private static final int BOTH_SYSTEM_AND_APP_CLOSED = 3;
    /**
     * Stays empty with the no-argument constructor, so logs then carry an empty scene and a close
     * type of -1.
     */
    private String mShowSence = "";
    private int mCloseType = -1;

    public void openSystemPermission(Context context){
        NotificationUtil.goSystemNotificationPermissionActivity(context);
    }

    public NotificationGuideProcessor(){

    }

    /**
     * Only 1, 2 or 3 are accepted as the close type; any other value leaves mCloseType at -1.
     */
    public  NotificationGuideProcessor(String showSence, int closeType, boolean isFirstShow){
        mShowSence = showSence;
        if(closeType == APP_NOTIFICATION_CLOSED){
            mCloseType = APP_NOTIFICATION_CLOSED;
        }else if(closeType == SYSTEM_NOTIFICATION_CLOSED){
            mCloseType = SYSTEM_NOTIFICATION_CLOSED;
        } else if(closeType == BOTH_SYSTEM_AND_APP_CLOSED){
            mCloseType = BOTH_SYSTEM_AND_APP_CLOSED;
        }
    }

    /**
     * Built fresh on each call, so the counters reflect the latest stored values. Example: close
     * type 2, scene "home" and a stored open count of 4 give showType "2", show_sence "home" and
     * open_times "4", plus the stored gap under open_during.
     */
    private TrackMap createExtraMap(){
        TrackMap extraMap = new TrackMap();
        extraMap.addMap("showType", String.valueOf(mCloseType));
        extraMap.addMap("show_sence", mShowSence);
        int openTimes = NotificationUtil.getNotificationGuideDialogOpenTimes(SourcingBase.getInstance()
                .getApplicationContext());
        extraMap.addMap("open_times", openTimes + "");
        long openGap = NotificationUtil.getNotificationGuideDialogOpenGap(SourcingBase.getInstance()
                .getApplicationContext());
        extraMap.addMap("open_during", openGap + "");
        return extraMap;
    }

    private void trackClickLog(String button){
        BusinessTrackInterface.getInstance().onClickEvent(
                PAGE_NAME, button,
                createExtraMap());
    }

    private void trackResumeLog(Fragment fragment){
        TrackMap extraMap = createExtraMap();

        // The anonymous page info only supplies the page name. The fragment itself is the page key
        // that trackPauseLog later passes to onPagePause.
        BusinessTrackInterface.getInstance().onPageResume(fragment, new TrackPageInfo() {
            @Override
            public String getPageName() {
                return PAGE_NAME;
            }
        }, extraMap);
    }

    private void trackPauseLog(Fragment fragment){
        BusinessTrackInterface.getInstance().onPagePause(fragment);
    }

    @Override
    public void onCloseDialog() {
        trackClickLog("no_button_click");
    }

    @Override
    public void onGuidePaused(Fragment fragment) {
        trackPauseLog(fragment);
    }

    @Override
    public void onGuideShowed(Fragment fragment) {
        trackResumeLog(fragment);
        // Each resume of the dialog runs these steps, so returning to it counts as another
        // opening. The first-show flag is cleared, and the open count increments from its stored
        // value, for example from 4 to 5.
        NotificationUtil.systemNotificationCheckSleepingTillDaysOffset(fragment.getContext(),
                3);
        PreferenceHelper.putBoolean(fragment.getContext(), "is_notification_guide_first_show",
                false);
        int openTimes = NotificationUtil.getNotificationGuideDialogOpenTimes(fragment.getContext());
        NotificationUtil.setNotificationGuideDialogOpenTimes(fragment.getContext(), openTimes + 1);
        NotificationUtil.setNotificationGuideDialogOpenLastDate(fragment.getContext());
    }

    @Override
    public void onOkButtonClick(Activity activity, int showType) {
        trackClickLog("ok_button_click");
        // showType comes from the dialog's own arguments, not from mCloseType. Type 1 opens the
        // app's notification setting with true. Types 2 and 3 act alike: they pass false and then
        // open the system notification settings through the application context. Any other value
        // only logs the click.
        if (showType == APP_NOTIFICATION_CLOSED) {
            MsgBoxInterface.getInstance().openAppAllNotificationPermission(activity, true);
        } else if (showType == SYSTEM_NOTIFICATION_CLOSED) {
            MsgBoxInterface.getInstance().openAppAllNotificationPermission(activity,
                    false);
            openSystemPermission(activity.getApplicationContext());
        } else if (showType == BOTH_SYSTEM_AND_APP_CLOSED) {
            MsgBoxInterface.getInstance().openAppAllNotificationPermission(activity, false);
            openSystemPermission(activity.getApplicationContext());
        }
    }
}
