/*
 * Shows a received in-app push as a popup banner at the top of the foreground activity and records
 * each stage as tracking events. displayInnerPush runs a chain of checks: required version,
 * foreground activity, anchor view and blacklisted page. Each failed check logs its reason and
 * returns false; otherwise it inflates the banner and shows it. Only one banner is kept, through
 * the shared static popup and handler fields. Any earlier banner and its pending auto-dismiss
 * message are cleared before a new one appears, and the handler dismisses the banner after the
 * push's show time. A tap routes to the landing URL and dismisses the banner.
 */
package com.alibaba.intl.android.apps.poseidon.app.notification.innerpush;

import android.alibaba.support.lifecycle.ActivityTraceHelper;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.app.Activity;
import android.app.Application;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import com.galnetra.android.app.R;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.apps.poseidon.app.sdk.pojo.InnerPushObj;
import com.alibaba.intl.android.picture.widget.LoadableImageView;
import com.alibaba.intl.android.popupwindow.BasePopupWindow;

import java.lang.ref.Reference;

import org.jetbrains.annotations.NotNull;

public class InnerPushDisplayer {
    /**
     * Log type codes understood by trackBusinessLog; callers pass the matching literals 1, 3 and 4
     * directly.
     */
    static final int LOG_APPPUSH_ARRIVED = 1;
    static final int LOG_APPPUSH_CLICK = 4;
    static final int LOG_APPPUSH_NOTSUPPORT = 2;
    static final int LOG_APPPUSH_SHOW = 3;

    /**
     * The banner currently on screen, or null. It is shared by the show, tap and timeout paths.
     */
    static PopupWindow sPopupWindow = null;
    /**
     * Created on the first show and reused afterwards. The no-argument Handler constructor binds
     * it to the looper of the thread that first showed a banner.
     */
    static PopupWindowHandler sPopupWindowHandler = null;

    public InnerPushDisplayer() {
    }

    /**
     * Returns true only when the banner was shown; every rejection and any throwable give false.
     */
    public static boolean displayInnerPush(final InnerPushObj innerPushObj) {
        if (innerPushObj == null) {
            return false;
        }
        // Arrival is logged before any check, so every non-null push yields an arrive event even
        // if it is rejected later.
        trackBusinessLog(1, innerPushObj.msgId);
        // A push whose required version is above 14700 is rejected. For example, 14800 is refused,
        // while 14700 or lower passes.
        try {
            // 推送要求的版本高于 14700 则不展示
            if (14700 < innerPushObj.getSupportVersionAndroidAsIn()) {
                trackNotSupportBusinessLog(innerPushObj.msgId, "notTargetAndroidVersion", null);
                return false;
            }
            Reference<?> topActivityRef = ActivityTraceHelper.getInstance().getTopActivity();
            // The top activity is held by reference; a missing or cleared reference is treated as
            // the app being in the background.
            Activity topAct = topActivityRef == null ? null : (Activity) topActivityRef.get();
            if (topAct == null) {
                trackNotSupportBusinessLog(innerPushObj.msgId, "appInBackground", null);
                return false;
            }
            View targetView = getTargetAnchorView(topAct);
            if (targetView == null) {
                trackNotSupportBusinessLog(innerPushObj.msgId, "noTargetAnchorView", null);
                return false;
            }

            // The check returns (false, null) for any activity, so this branch passes. A true
            // result would carry the page name as the blackPage sub-reason.
            Pair<Boolean, String> isInBlackListPage = isAppInPushBlackPage(topAct);
            if (isInBlackListPage != null && isInBlackListPage.first) {
                trackNotSupportBusinessLog(innerPushObj.msgId, "appInPushBlackPage", isInBlackListPage.second);
                return false;
            }

            View notificationGroup = genereteNotificationView(targetView, innerPushObj);
            showPopupWindowNotification(targetView, notificationGroup, innerPushObj);
            // The show event is sent only after showAtLocation returned without throwing.
            trackBusinessLog(3, innerPushObj.msgId);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }


    /**
     * Logs the click, then routes to lpUrl with the application context when lpUrl is non-empty. A
     * routing failure is reported as a clickJumpPageError page event instead of propagating.
     */
    private static void clickNotificationView(final InnerPushObj innerPushObj) {
        try {
            trackBusinessLog(4, innerPushObj.msgId);
            if (!TextUtils.isEmpty(innerPushObj.lpUrl)) {
                Application context = SourcingBase.getInstance().getApplicationContext();
                RouteConfig.getInstance().getRouter().jumpPage(context, innerPushObj.lpUrl);
            }
        } catch (Throwable o) {
            BusinessTrackInterface track = BusinessTrackInterface.getInstance();
            if (track != null) {
                TrackMap m = new TrackMap();
                m.put("msgId", innerPushObj.msgId);
                m.put("lpUrl", innerPushObj.lpUrl);
                track.sendPageEvent("Page_inAppPush", "clickJumpPageError", m);
            }
        }
    }

    @NotNull
    private static View genereteNotificationView(View targetAnchorView, InnerPushObj innerPushObj) {
        // Inflated without a parent, because the popup window supplies its own container.
        View notificationGroup = LayoutInflater.from(targetAnchorView.getContext()).inflate(R.layout.notification_promotion_style_snackbar, null, false);
        // Without an image URL the whole image frame is hidden rather than left empty.
        if (TextUtils.isEmpty(innerPushObj.imgUrl)) {
            View iconView = notificationGroup.findViewById(R.id.fl_image);
            iconView.setVisibility(View.GONE);
        } else {
            LoadableImageView iconView = notificationGroup.findViewById(R.id.iv_image_content);
            iconView.load(innerPushObj.imgUrl);
        }

        // The title and subtitle ids come from a different R class than the layout and image ids.
        TextView titleView = notificationGroup.findViewById(com.galnetra.cn.android.app.R.id.tv_title);
        titleView.setText(innerPushObj.title);

        TextView subtitle = notificationGroup.findViewById(com.galnetra.cn.android.app.R.id.tv_subtitle);
        subtitle.setText(innerPushObj.content);
        return notificationGroup;
    }

    /**
     * Prefers the content view as the anchor and falls back to the decor view when it is absent.
     */
    private static View getTargetAnchorView(Activity topAct) {
        View decorView = topAct.getWindow().getDecorView();
        View view = decorView.findViewById(android.R.id.content);
        if (view == null)
            return decorView;
        return view;
    }

    public static Pair<Boolean, String> isAppInPushBlackPage(Activity topAct) {
        return new Pair<>(Boolean.FALSE, null);
    }

    private static void trackBusinessLog(int logType, String msgId) {
        String eventId = "";
        // Maps the type code to an event id, and unknown codes send nothing. Code 2 maps to
        // verNotSupport, the same event id that trackNotSupportBusinessLog uses.
        switch (logType) {

            case 1:
                eventId = "arrive";
                break;
            case 2:
                eventId = "verNotSupport";
                break;
            case 3:
                eventId = "show";
                break;
            case 4:
                eventId = "click";
                break;
            default:
                return;
        }

        BusinessTrackInterface track = BusinessTrackInterface.getInstance();
        if (track != null) {
            TrackMap m = new TrackMap();
            m.put("msgId", msgId);
            // cts is the client clock in milliseconds at the moment of logging.
            m.put("cts", String.valueOf(System.currentTimeMillis()));
            track.sendPageEvent("Page_inAppPush", eventId, m);
        }
    }

    /**
     * Every rejection reason is sent under the verNotSupport event id and is told apart by the
     * reason field. blackPage is added only when a sub-reason is given.
     */
    private static void trackNotSupportBusinessLog(String msgId, String reasonNotSupport, String notSupportSubReason) {
        BusinessTrackInterface track = BusinessTrackInterface.getInstance();
        if (track == null) {
            return;
        }
        TrackMap m = new TrackMap();
        m.put("msgId", msgId);
        m.put("cts", String.valueOf(System.currentTimeMillis()));
        m.put("reason", reasonNotSupport);
        if (notSupportSubReason != null)
            m.put("blackPage", notSupportSubReason);
        track.sendPageEvent("Page_inAppPush", "verNotSupport", m);
    }

    /**
     * Pending timeout messages are removed first, so an old timer cannot dismiss the banner that
     * is about to replace it. The click listener is dropped so the dismissed view holds no
     * reference to the push.
     */
    private static void dismissSinglePopupWindow() {
        if (sPopupWindowHandler != null) {
            sPopupWindowHandler.removeCallbacksAndMessages(null);
        }
        if (sPopupWindow != null) {
            sPopupWindow.dismiss();
            sPopupWindow.getContentView().setOnClickListener(null);
        }
        sPopupWindow = null;
    }

    private static void showPopupWindowNotification(final View targetAnchorView, final View notificationView, final InnerPushObj innerPushObj) {
        // Enforces a single banner before the new one is stored in sPopupWindow.
        dismissSinglePopupWindow();

        PopupWindow popupWindow = new BasePopupWindow(notificationView);
        // The banner spans the full width, and its height fits the content.
        popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(com.galnetra.cn.android.app.R.style.PopupStyle);
        sPopupWindow = popupWindow;

        // A tap routes first and then dismisses, and dismissing also cancels the pending timeout.
        popupWindow.getContentView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InnerPushDisplayer.clickNotificationView(innerPushObj);
                dismissSinglePopupWindow();
                v.setOnClickListener(null);
            }
        });

        final PopupWindowHandler popupWindowHandler = sPopupWindowHandler == null ? new PopupWindowHandler() : sPopupWindowHandler;
        sPopupWindowHandler = popupWindowHandler;
        // Auto-dismiss is scheduled after the push's show time, which sendEmptyMessageDelayed
        // reads as milliseconds.
        popupWindowHandler.sendEmptyMessageDelayed(PopupWindowHandler.MSG_SHOW_NEXT, innerPushObj.getShowTimeAsInt());

        // Placed at the top edge with no offset, in the window of the anchor view.
        popupWindow.showAtLocation(targetAnchorView, Gravity.TOP, 0, 0);
    }

    public static class PopupWindowHandler extends Handler {

        public static final int MSG_SHOW_NEXT = 1;

        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case MSG_SHOW_NEXT:
                    // Dismisses the banner but leaves sPopupWindow set; the next show dismisses it
                    // again before replacing it.
                    PopupWindow popupWindow = sPopupWindow;
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                        popupWindow.getContentView().setOnClickListener(null);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
