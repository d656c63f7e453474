/*
 * This is the first page opened from a push tap that is routed through PushCenter. In onCreate it
 * may first start the stored landing page, but only when the app is judged to be in the
 * background. It then hands its intent to PushCenter.onLandingMessage and always finishes itself,
 * so it does not stay on screen. Through the overrides below it tells the startup tracking
 * interfaces that this is a push launch.
 */
package com.alibaba.intl.android.notification.activity;

import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.support.base.activity.ParentBaseActivity;
import android.alibaba.support.playback.StartupPointHost;
import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.intl.android.notification.PushCenter;

import java.util.List;

/**
 * Push消息被点击之后开始接收的页面。
 */
public class ActivityPushMessageHandler extends ParentBaseActivity implements StartupPointHost {

    /**
     * A locked keyguard, an empty task list or any exception all count as background, so true is
     * the default. Otherwise this page, on top of its task, must have no page of the app below it.
     */
    private static boolean isBackRunning(Application application) {
        try {
            KeyguardManager keyguardManager = (KeyguardManager) application.getSystemService(Context.KEYGUARD_SERVICE);

            if (keyguardManager.inKeyguardRestrictedInputMode()) {
                return true;
            }
            ActivityManager activityMgr = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
            // Only the top task is asked for, and numActivities counts the activities in that
            // task.
            List<ActivityManager.RunningTaskInfo> tasks = activityMgr.getRunningTasks(1);
            if (tasks.isEmpty()) {
                return true;
            }
            if (tasks.size() == 0) {
                return true;
            } else if (tasks.size() >= 1) {
                // For example, numActivities 1 means only this handler is in the task, so the
                // result is true; 3 means app pages sit below it, so the result is false.
                return tasks.get(0).numActivities <= 1;
            }
        } catch (Exception ignore) {
        }
        return true;
    }

    private void openLandingPage() {
        // The landing page is started here only when no page of the app would already be showing
        // under this one.
        boolean back = isBackRunning(getApplication());
        if (back) {
            Intent tempIntent = PushCenter.getInstance().getLandingIntent();
            if (tempIntent != null) {
                // The intent is cloned so the one PushCenter holds is left unchanged. The
                // component is rebuilt with this app's package and the stored class name. A
                // landing intent without a component throws, and onCreate catches that.
                Intent intent = (Intent) tempIntent.clone();
                ComponentName component = new ComponentName(this, intent.getComponent().getClassName());
                intent.setComponent(component);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any failure while opening or routing is dropped, and finally still finishes the page.
        try {
            openLandingPage();
            Intent intent = getIntent();
            PushCenter.getInstance().onLandingMessage(this, intent);
        } catch (Exception e) {

        } finally {
            finish();
        }
        // Runs after finish, once per creation, to report that this page's load is done.
        notifyPageResponseLoadFinished();
    }

    @Override
    public PageTrackInfo getPageInfo() {
        if (mPageTrackInfo == null) {
            mPageTrackInfo = new PageTrackInfo("push_message_handler");
        }
        return mPageTrackInfo;
    }

    @Override
    public String getLauncherSysType() {
        return "launchSysTypePush";
    }

    @Override
    public boolean isGatheringPageResponseData() {
        return true;
    }

    @Override
    public String getPageResponseLoadDisplayLabel() {
        return "推送跳转中间页";
    }
}
