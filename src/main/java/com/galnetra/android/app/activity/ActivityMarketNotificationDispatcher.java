/*
 * Serves as a short-lived entry point for push and short-link launches: it waits until app boot
 * has finished, runs the startup playback, then routes the intent and finishes itself.
 * handleActivityIntentBefore either starts playback at once or registers as a boot observer, in
 * which case update does the same with the stored mIntent. handleActivityIntent reports push
 * opens, may detour through sign-in, then sends web URLs to the common web view and other links
 * through the router, with a home fallback when the main activity is not alive. A successful
 * sign-in result re-enters the flow through onNewIntent.
 */
package com.galnetra.android.app.activity;

import android.alibaba.member.base.MemberInterface;
import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.support.playback.ActivityLifecyclePlayBackListener;
import android.alibaba.support.playback.BaseStartupActivity;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.content.Intent;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.android.intl.hybrid.interfaces.HybridInterface;
import com.alibaba.android.intl.hybrid.models.HybridRequest;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.hermes.HermesModule;
import com.alibaba.intl.android.msgbox.base.MsgBoxInterface;
import com.alibaba.intl.android.notification.pojo.PushAgooExitInfo;

import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

import unnamed.ActivityRouter;

public class ActivityMarketNotificationDispatcher extends BaseStartupActivity implements Observer {

    /**
     * Extra holding the target link; a value that is not http(s) and does not contain "enalibaba"
     * is turned into a web link under a fixed https host.
     */
    public static final String INTENT_EXTRA_SC_NATIVE_SCHEMA = "intent_extra_short_link_wrap_intent";
    /**
     * When this extra's string value is "1" and no account is logged in, the user is sent to
     * sign-in before routing.
     */
    public static final String INTENT_EXTRA_SC_IS_AUTO_LOGIN = "intent_extra_sc_is_auto_login";
    public static final int REQUEST_MEMBER_SIGNIN = 1001;

    private PageTrackInfo mPushClickPageInfo;
    /**
     * Stored intent for update, which runs later when boot finishes and receives no intent of its
     * own.
     */
    private Intent mIntent;

    @Override
    public boolean enableFacebookLifecycleCallback() {
        return false;
    }

    @Override
    public boolean enableApmLifecycleCallback() {
        return false;
    }

    @Override
    public PageTrackInfo getPageInfo() {
        // Created lazily on first use, with behavior and exposure tracking turned off.
        if (this.mPageTrackInfo == null) {
            this.mPageTrackInfo = new PageTrackInfo("marketNotificationDispatcher");
            this.mPageTrackInfo.setEnableBehavix(false);
            this.mPageTrackInfo.setEnableExpoTrack(false);
        }
        return this.mPageTrackInfo;
    }

    @Override
    public boolean isAnalyticsPage() {
        return false;
    }

    @Override
    public String getLauncherSysType() {
        return "launchSysTypePush";
    }

    @Override
    public boolean enableTrackVisitUse19999() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A failure in the superclass onCreate is rethrown only in testing builds; otherwise the
        // activity finishes and returns. Errors while handling the intent are caught so they do
        // not propagate out of onCreate.
        try {
            super.onCreate(savedInstanceState);
        } catch (Throwable throwable) {
            if (SourcingBase.getInstance().getRuntimeContext().isTestingApp()) {
                throw throwable;
            } else {
                finish();
                return;
            }
        }
        disableAutofill();
        try {
            handleActivityIntentBefore(getIntent());
        } catch (Exception e) {

        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent matters because trackMCPushMessageClick and onActivityResult read getIntent
        // rather than the parameter.
        setIntent(intent);
        handleActivityIntentBefore(intent);
    }

    public void handleActivityIntentBefore(Intent intent) {
        mIntent = intent;
        // Routing before boot completes is deferred; the intent is saved in mIntent so update can
        // replay it.
        if (SourcingBase.getInstance().getRuntimeContext().isBootFinish()) {
            startPlayBack(new ActivityLifecyclePlayBackListener() {
                @Override
                public void playBackFinished() {
                    handleActivityIntent(intent);
                }
            });
        } else {
            // Registers this activity as an observer; update is called when boot finishes.
            SourcingBase.getInstance().getRuntimeContext().addBootFinishObserver(this);
        }
    }

    /**
     * Steps run in order: push tracking, optional sign-in, then one of the short-link, _extra_url
     * or _extra_hybrid_request branches. Every path finishes the activity at the end except
     * sign-in, which waits for its result, and meeting links, which finish from a deferred
     * runnable.
     */
    public void handleActivityIntent(Intent mExtIntent) {
        if (null == mExtIntent) {
            return;
        }
        String tag = null;
        if (mExtIntent.hasExtra("msgId")) {
            String msgId = mExtIntent.getStringExtra("msgId");
            String msgType = mExtIntent.getStringExtra("msgType");
            tag = mExtIntent.getStringExtra("tag");
            MonitorTrackInterface.getInstance().sendCustomEvent("pushOpen",
                    new TrackMap("type", msgType).addMap("tag", tag));
            MsgBoxInterface.getInstance()
                    .readPushMessage(msgId, msgType);
        }

        if (mExtIntent.hasExtra(INTENT_EXTRA_SC_IS_AUTO_LOGIN)) {
            String isLogin = mExtIntent.getStringExtra(INTENT_EXTRA_SC_IS_AUTO_LOGIN);
            MemberInterface instance = MemberInterface.getInstance();
            // Returns without finishing so onActivityResult can receive REQUEST_MEMBER_SIGNIN.
            if (!instance.hasAccountLogin() && TextUtils.equals(isLogin, "1")) {
                instance.startMemberSignInPage(this, REQUEST_MEMBER_SIGNIN);
                return;
            }
        }

        if (mExtIntent.hasExtra(INTENT_EXTRA_SC_NATIVE_SCHEMA)) {
            String url = mExtIntent.getStringExtra(INTENT_EXTRA_SC_NATIVE_SCHEMA);
            if (!TextUtils.isEmpty(url)
                    && !url.startsWith("https://")
                    && !url.startsWith("http://")
                    && !url.contains("enalibaba")) {
                int length = 255;
                StringBuilder appLinkUrl = new StringBuilder(length)
                        .append("https://m.alibaba.com")
                        .append("/")
                        .append(url);
                url = appLinkUrl.toString();
            }
            if (!TextUtils.isEmpty(url) && (
                    url.startsWith("http://")
                            || url.startsWith("https://"))) {
                HybridInterface.getInstance().navToCommonWebView(this, new HybridRequest(url));
            } else {
                final String pushTag = tag;
                // Meeting links are handed to a deferred runnable that finishes the activity
                // itself, so the method returns before reaching the final finish.
                if (null != url && (url.contains("enalibaba://aliyunMeeting")
                        || url.contains("enalibaba://multiMeeting"))) {
                    HermesModule.getInstance().nowOrDelayExecute(new Runnable() {
                        @Override
                        public void run() {
                            getPushMsgTime(pushTag);
                            finish();
                        }
                    });
                    return;
                } else {
                    if (null != url && url.contains("enalibaba://messageMain")) {
                        // push消息点击统计
                        trackMCPushMessageClick(getIntent().getStringExtra("im_tag"));
                    }
                    // Passed to the target as _name_favorite_type: 2 for tab=company, 1 for
                    // tab=product, otherwise 0, and company is checked first when both appear.
                    int type = 0;
                    if (!TextUtils.isEmpty(url)) {
                        if (url.contains("tab=company")) {
                            type = 2;
                        } else if (url.contains("tab=product")) {
                            type = 1;
                        }
                    }
                    mExtIntent.putExtra("_name_favorite_type", type);
                    // When the main activity is not alive, the link goes through the router with a
                    // home fallback and an isAppLink option; otherwise it is navigated directly
                    // along with the original intent.
                    if (!MainActivity.MAIN_ACTIVITY_ALIVE) {
                        Bundle options = new Bundle();
                        options.putBoolean("isAppLink", true);
                        RouteConfig.getInstance().getRouter().jumpPage(this, url, "enalibaba://sc-home", options, true);
                    } else {
                        ActivityRouter.getInstance().navigate(this, url, mExtIntent);
                    }

                }
            }

        } else if (mExtIntent.hasExtra("_extra_url")) {
            HybridRequest hybridRequest = new HybridRequest(mExtIntent.getStringExtra("_extra_url"));
            hybridRequest.mExtIntent = mExtIntent;
            HybridInterface.getInstance().navToCommonWebView(this, hybridRequest);
        } else if (mExtIntent.hasExtra("_extra_hybrid_request")) {
            try {
                // A null or wrongly typed extra throws here and is caught, so the activity still
                // finishes below.
                HybridRequest hybridRequest = (HybridRequest) mExtIntent.getSerializableExtra("_extra_hybrid_request");
                hybridRequest.mExtIntent = mExtIntent;
                HybridInterface.getInstance().navToCommonWebView(this, hybridRequest);
            } catch (Exception e) {

            }

        }

        this.finish();
    }

    /**
     * 从tag中解析"ts:xxx;"形式的时间戳
     */
    @Nullable
    private Long getPushMsgTime(String tag) {
        // Example: tag "a;ts:42;b" yields 42; the non-greedy group stops at the first semicolon
        // after "ts:", and a non-numeric value or a missing match yields null.
        if (tag == null) {
            return null;
        }
        Matcher matcher = Pattern.compile("ts:(.*?);").matcher(tag);
        if (matcher.find()) {
            try {
                return Long.parseLong(matcher.group(1));
            } catch (NumberFormatException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a successful sign-in the current intent goes through onNewIntent, which runs the
        // whole routing flow again.
        if (requestCode == REQUEST_MEMBER_SIGNIN && resultCode == RESULT_OK) {
            onNewIntent(getIntent());
        }
        // A cancelled result for any request code ends the activity.
        if (resultCode == RESULT_CANCELED) {
            finishActivity();
        }
    }

    private PageTrackInfo getPushClickPageInfo() {
        // Created lazily and reused for every push-click event.
        if (mPushClickPageInfo == null) {
            mPushClickPageInfo = new PageTrackInfo("push");
        }
        return mPushClickPageInfo;
    }

    private void trackMCPushMessageClick(String imTag) {
        // Parses message id, sender, receiver and send time out of the im_tag through
        // PushAgooExitInfo and adds only the non-empty ones to the event, together with the
        // current time as showTime; a null tag sends nothing.
        if (imTag == null) {
            return;
        }
        TrackMap trackMap = new TrackMap().addMap("showTime", System.currentTimeMillis());
        PushAgooExitInfo pushAgooExitInfo = new PushAgooExitInfo();
        pushAgooExitInfo.tag = imTag;
        String msgId = pushAgooExitInfo.getValue("msgId");
        String senderId = pushAgooExitInfo.getValue("from");
        String receiverId = pushAgooExitInfo.getValue("to");
        String sendTime = pushAgooExitInfo.getValue("ts");

        if (!TextUtils.isEmpty(msgId)) {
            trackMap.addMap("messageId", msgId);
        }
        if (!TextUtils.isEmpty(sendTime)) {
            trackMap.addMap("sendTime", sendTime);
        }
        if (!TextUtils.isEmpty(senderId)) {
            trackMap.addMap("senderId", senderId);
        }
        if (!TextUtils.isEmpty(receiverId)) {
            trackMap.addMap("receiverId", receiverId);
        }
        BusinessTrackInterface.getInstance().onCustomEvent(getPushClickPageInfo(), "2020MC_Push_Click", trackMap);
    }

    @Override
    public void update(Observable observable, Object o) {
        startPlayBack(new ActivityLifecyclePlayBackListener() {
            @Override
            public void playBackFinished() {
                handleActivityIntent(mIntent);
            }
        });

    }

}
