/*
 * Handles a tap on a push notification before the real destination opens, on devices where the tap
 * arrives as a broadcast. It reads the extras that PushTrackUtils puts on the trampoline intent
 * and records the click in three ways: the activity id, the generic push click, and a
 * message-center click event built from the attached PushMessageExts. It then either starts the
 * login-gated intent through MemberInterface or sends the wrapped PendingIntent. onReceive wraps
 * all of this, so a failure is dropped unless the runtime context reports a debug-like mode, where
 * it is rethrown.
 */
package com.alibaba.intl.android.notification;

import android.alibaba.member.base.MemberInterface;
import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.android.sourcingbase.RuntimeContext;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.notification.pojo.PushAgooExitInfo;
import com.alibaba.intl.android.notification.pojo.PushMessageExts;

/**
 * 智能路由转发器
 */
public class PushRouteReceiver extends BroadcastReceiver {
    private static final String TAG = "PushRouteReceiver";

    /**
     * Created lazily by getPushClickPageInfo and reused for every click event this receiver
     * instance reports.
     */
    private PageTrackInfo mPushClickPageInfo;

    private void executeOnReceive(Context context, Intent intent) {

        PendingIntent deliveryIntent = (PendingIntent) intent.getParcelableExtra("wrapped_intent");
        Intent needLoginIntent = (Intent) intent.getParcelableExtra("need_login_intent");
        String type = intent.getStringExtra("type");
        String tag = intent.getStringExtra("tag");
        boolean isPicture = intent.getBooleanExtra("isPicture", false);
        // Click tracking needs both type and tag; if either is missing, the navigation below still
        // happens.
        if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(tag)) {
            NotificationActivityIdManager.getInstance().savePushActivityId(tag, null, null);

            PushTrackUtils.track(tag, PushTrackUtils.TRACK_ACTION_CLICK, type, isPicture, intent);
            // A missing or wrongly typed ext extra, or any tracking error, is swallowed so it
            // cannot block navigation.
            try {
                trackMCPushMessageClick((PushMessageExts) intent.getSerializableExtra("args_push_message_ext"));

            } catch (Throwable e) {
            }
        }
        try {
            // The login intent takes precedence: when it is present the wrapped PendingIntent is
            // not sent, and startIntentAfterLogin is handed the landing intent instead.
            if (needLoginIntent != null) {
                // need login case.
                if (MemberInterface.getInstance() != null) {
                    MemberInterface.getInstance().startIntentAfterLogin(needLoginIntent);
                }
            } else {
                // other case.
                if (deliveryIntent != null) {
                    // If the PendingIntent was cancelled, send throws CanceledException, which is
                    // ignored below, so the tap opens nothing.
                    deliveryIntent.send();
                }
            }
        } catch (PendingIntent.CanceledException e) {
        }
    }


    private PageTrackInfo getPushClickPageInfo() {
        if (mPushClickPageInfo == null) {
            mPushClickPageInfo = new PageTrackInfo("push");
        }

        return mPushClickPageInfo;
    }

    /**
     * 根据消息的 bizType 返回埋点使用的 bizType 值
     */
    public static String getTrackShowBizType(String bizType) {
        if (TextUtils.isEmpty(bizType)) {
            return null;
        }

        // Checks run in this order and the first substring found wins; e.g. a value containing
        // both "_trade_" and "_market_" gives "notice_order", and one matching none gives
        // "notice_other".
        if (bizType.contains("_tradeManager_")) {
            return "single";
        } else if (bizType.contains("_trade_")) {
            return "notice_order";
        } else if (bizType.contains("_market_")) {
            return "notice_promotion";
        } else if (bizType.contains("bfbreply")) {
            return "notice_xfeedback";
        } else {
            return "notice_other";
        }
    }

    /**
     * MC点击推送，上报2020MC_Push_Click
     *
     * @param pushMessageExts
     */
    private void trackMCPushMessageClick(PushMessageExts pushMessageExts) {
        if (pushMessageExts == null) {
            return;
        }
        // showTime is the click time in epoch milliseconds, and ifInnerPush is always "0" on this
        // path.
        TrackMap params = new TrackMap()
                .addMap("showTime", System.currentTimeMillis())
                .addMap("ifInnerPush", "0")
                .addMap("pushId", pushMessageExts.uuid);

        if (!TextUtils.isEmpty(pushMessageExts.MT)) {
            params.addMap("bizType", PushRouteReceiver.getTrackShowBizType(pushMessageExts.MT));
        }
        params.addMap("exts_tag", pushMessageExts.tag);

        PushAgooExitInfo pushAgooExitInfo = pushMessageExts.AGOO_EXTINFO;
        String messageId = null, senderId = null, receiverId = null, sendTime = null;
        // The four message fields are read only when the extra info exists and its tag is
        // non-empty; otherwise they stay null and the checks below leave them out of the event.
        if (pushAgooExitInfo != null) {
            if (!TextUtils.isEmpty(pushAgooExitInfo.tag)) {
                messageId = pushAgooExitInfo.getValue("msgId");
                senderId = pushAgooExitInfo.getValue("from");
                receiverId = pushAgooExitInfo.getValue("to");
                sendTime = pushAgooExitInfo.getValue("ts");
            }
        }

        if (!TextUtils.isEmpty(messageId)) {
            params.addMap("messageId", messageId);
        }
        if (!TextUtils.isEmpty(sendTime)) {
            params.addMap("sendTime", sendTime);
        }
        if (!TextUtils.isEmpty(senderId)) {
            params.addMap("senderId", senderId);
        }
        if (!TextUtils.isEmpty(receiverId)) {
            params.addMap("receiverId", receiverId);
        }
        // pushId and exts_tag were added even when null, unlike the optional fields above.
        BusinessTrackInterface.getInstance().trackClickEvent(getPushClickPageInfo(), "2020MC_Push_Click", params);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            executeOnReceive(context, intent);
        } catch (Throwable e) {
            RuntimeContext runtimeContext =
                    SourcingBase.getInstance().getRuntimeContext();
            // Rethrowing only in these modes lets failures show during development and testing; in
            // any other mode the error is dropped so a notification tap cannot crash the process.
            if (runtimeContext.isDebug() || runtimeContext.isHttpsHook() || runtimeContext.isMonkeyEnable()) {
                throw e;
            }
        }
    }
}
