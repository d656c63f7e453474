/*
 * Builds notification tap targets and reports push analytics. buildAnalyticPendingIntent wraps the
 * real landing intent in a trampoline. On Android 12 and later the trampoline is an activity;
 * before that it is PushRouteReceiver. The trampoline intent carries the wrapped PendingIntent,
 * type, tag, picture flag, optional PushMessageExts and, for login actions, the raw landing
 * intent. The track overloads share one routing rule: click actions set the push_flag global
 * property and log a page click, display actions go to the monitor channel, and any other action
 * becomes a custom event.
 */
package com.alibaba.intl.android.notification;

import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.JSON;
import com.alibaba.intl.android.notification.pojo.PushMessageExts;

import java.io.Serializable;

import unnamed.ActivityOptionsHelper;
import unnamed.PendingIntentFlagHelper;

public class PushTrackUtils {

    /**
     * Page name under which every click event from the track overloads is logged.
     */
    public static final String NOTIFICATION_TRACK_PAGENAME = "SystemNotifiction";

    public static String TRACK_KEY_TAG = "tag";
    public static String TRACK_KEY_TYPE = "type";
    public static String TRACK_KEY_PICTURE = "picture";
    /**
     * Carries "open" or "close" for whether system notifications are enabled; only the
     * boolean-picture overloads add it.
     */
    public static String TRACK_KEY_SYSTEM_NOTIFICATION = "switch_system";// 开关状态

    public static String TRACK_ACTION_CLICK = "Push_Click";

    public static String TRACK_ACTION_DISPLAY = "Push_Show";

    /**
     * action must not be null, because equals is called on it; the track overloads test the
     * display action the other way round, on the constant.
     */
    public static boolean isClickTrack(String action){
        if(action.equals(TRACK_ACTION_CLICK)){
            return true;
        }
        return false;
    }
    /**
     * Records the picture URL itself under the picture key, unlike the boolean overloads that
     * record "true"; an empty or null URL is left out.
     */
    public static void track(String tag,String action,String type,String pickUrl){
        TrackMap map = new TrackMap();
        map.put(TRACK_KEY_TAG,tag);
        if(type != null){
            map.put(TRACK_KEY_TYPE,type);
        }
        if(!TextUtils.isEmpty(pickUrl)) {
            map.put(TRACK_KEY_PICTURE, pickUrl);
        }

        if(isClickTrack(action)){
            trackFirstLaunch();
            BusinessTrackInterface.getInstance().trackPageClickEvent( NOTIFICATION_TRACK_PAGENAME,action, map);
        } else if (TRACK_ACTION_DISPLAY.equals(action)) {
            MonitorTrackInterface.getInstance().trackMonitorEvent(action, map);
        } else {
            BusinessTrackInterface.getInstance().trackCustomEvent(action, map);
        }
    }
    /**
     * Same routing as the others, with only the tag and an optional type; no picture or
     * notification-switch fields are added.
     */
    public static void track(String tag,String action,String type){
        TrackMap map = new TrackMap();
        map.put(TRACK_KEY_TAG,tag);
        if(type != null){
            map.put(TRACK_KEY_TYPE,type);
        }

        if(isClickTrack(action)){
            trackFirstLaunch();
            BusinessTrackInterface.getInstance().trackPageClickEvent( NOTIFICATION_TRACK_PAGENAME,action, map);
        } else if (TRACK_ACTION_DISPLAY.equals(action)) {
            MonitorTrackInterface.getInstance().trackMonitorEvent(action, map);
        } else {
            BusinessTrackInterface.getInstance().trackCustomEvent(action, map);
        }
    }

    /**
     * Adds the picture flag only when it is true, and always adds the system notification switch
     * state, read from the application context at call time.
     */
    public static void track(String tag,String action,String type,boolean isPicture){

        TrackMap map = new TrackMap();
        map.put(TRACK_KEY_TAG,tag);

        if(type != null){
            map.put(TRACK_KEY_TYPE,type);
        }

        if(isPicture){
            map.put(TRACK_KEY_PICTURE,"true");
        }
        boolean isEnabled = NotificationUtil.isSystemNotificationEnabled(SourcingBase.getInstance().getApplicationContext());
        String enable = isEnabled ? "open" : "close";
        map.addMap(TRACK_KEY_SYSTEM_NOTIFICATION, enable);

        if (isClickTrack(action)) {
            trackFirstLaunch();
            BusinessTrackInterface.getInstance().trackPageClickEvent(NOTIFICATION_TRACK_PAGENAME, action, map);
        } else if (TRACK_ACTION_DISPLAY.equals(action)){
            MonitorTrackInterface.getInstance().trackMonitorEvent(action, map);
        }else {
            BusinessTrackInterface.getInstance().trackCustomEvent(action, map);
        }
    }

    /**
     * The overload used when a tap is handled; the Intent is read only for click actions.
     */
    public static void track(String tag, String action, String type, boolean isPicture, Intent intent){

        TrackMap map = new TrackMap();
        map.put(TRACK_KEY_TAG,tag);

        if(type != null){
            map.put(TRACK_KEY_TYPE,type);
        }

        if(isPicture){
            map.put(TRACK_KEY_PICTURE,"true");
        }
        boolean isEnabled = NotificationUtil.isSystemNotificationEnabled(SourcingBase.getInstance().getApplicationContext());
        String enable = isEnabled ? "open" : "close";
        map.addMap(TRACK_KEY_SYSTEM_NOTIFICATION, enable);

        if (isClickTrack(action)) {
            trackFirstLaunch();
            // push 打开埋点
            try {
                // The ext is serialized to JSON with fastjson, and an absent extra gives an empty
                // string so the field is present. If serialization fails, "extra" is left out and
                // the click is still logged.
                Serializable serializable = intent.getSerializableExtra("args_push_message_ext");
                if (serializable != null) {
                    map.addMap("extra", JSON.toJSONString(serializable));
                } else {
                    map.addMap("extra", "");
                }
            } catch (Throwable throwable) {
            }
            BusinessTrackInterface.getInstance().trackPageClickEvent(NOTIFICATION_TRACK_PAGENAME, action, map);
        } else if (TRACK_ACTION_DISPLAY.equals(action)) {
            MonitorTrackInterface.getInstance().trackMonitorEvent(action, map);
        } else {
            BusinessTrackInterface.getInstance().trackCustomEvent(action, map);
        }
    }

    /**
     * Setting push_flag and then calling updateGlobalProperties marks the tracking session as
     * started from a push; it runs on every click, not only the first.
     */
    public static void trackFirstLaunch() {
        BusinessTrackInterface bizTrack = BusinessTrackInterface.getInstance();
        bizTrack.setGlobalProperty("push_flag", "1");
        bizTrack.updateGlobalProperties();
    }

    /**
     * 将落地页 intent 包装到中间跳转组件中，点击时先埋点再跳转
     */
    public static PendingIntent buildAnalyticPendingIntent(Context context, Intent landingIntent, String type, String tag, boolean isPicture, PushMessageExts pushMessageExts) {
        // The modulo keeps the value below Integer.MAX_VALUE, so the int cast cannot wrap
        // negative; e.g. 4294967300 ms gives 4294967300 - 2 * 2147483647 = 6. Taps built in
        // different milliseconds get different request codes, so FLAG_CANCEL_CURRENT does not
        // replace another notification's pending intent.
        int requestCode = (int) (System.currentTimeMillis() % 2147483647L);
        return createTrampolinesPendingIntent(context, requestCode, landingIntent, type, tag, isPicture, pushMessageExts, false);
    }

    /**
     * This overload never attaches PushMessageExts and never sets the picture flag.
     */
    public static PendingIntent buildAnalyticPendingIntent(Context context, Intent landingIntent, String type, String tag) {
        int requestCode = (int) (System.currentTimeMillis() % 2147483647L);
        // A landing intent whose action is "LoginAction" marks the tap as needing sign-in, so the
        // raw landing intent also goes to the trampoline as need_login_intent.
        boolean clickLogin = TextUtils.equals(landingIntent.getAction(), "LoginAction");
        return createTrampolinesPendingIntent(context, requestCode, landingIntent, type, tag, false, null, clickLogin);
    }

    private static PendingIntent createTrampolinesPendingIntent(Context context, int requestCode, Intent landingIntent, String type, String tag, boolean isPicture, PushMessageExts pushMessageExts, boolean clickLogin) {
        Intent trampolineIntent;
        // Android 12 blocks starting activities from a broadcast receiver launched by a
        // notification tap, so from S on the trampoline must itself be an activity.
        if (isAtLeastS()) {
            trampolineIntent = new Intent(context, NotificationTrampolinesActivity.class);
        } else {
            trampolineIntent = new Intent(context, PushRouteReceiver.class);
        }
        // Built first so the trampoline can send it after tracking. FLAG_CANCEL_CURRENT, passed
        // through adjustFlags, replaces any earlier PendingIntent with the same request code and
        // an equal landing intent.
        PendingIntent realJumpPendingIntent = PendingIntent.getActivity(context, requestCode, landingIntent, PendingIntentFlagHelper.adjustFlags(PendingIntent.FLAG_CANCEL_CURRENT), ActivityOptionsHelper.createOptions());
        // These extra keys must match the ones PushRouteReceiver reads.
        trampolineIntent.putExtra("wrapped_intent", realJumpPendingIntent);
        trampolineIntent.putExtra("type", type);
        trampolineIntent.putExtra("tag", tag);
        trampolineIntent.putExtra("isPicture", isPicture);
        if (pushMessageExts != null) {
            trampolineIntent.putExtra("args_push_message_ext", pushMessageExts);
        }

        if (clickLogin) {
            // 此处需要登录之后通过 realLandingIntent 跳转; 否则不需要额外添加 realLandingIntent; 使用 realJumpPendingIntent 即可
            trampolineIntent.putExtra("need_login_intent", landingIntent);
        }

        // The kind of outer PendingIntent must match the trampoline chosen above: an activity for
        // the activity and a broadcast for the receiver.
        if (isAtLeastS()) {
            return PendingIntent.getActivity(context, requestCode, trampolineIntent, PendingIntentFlagHelper.adjustFlags(PendingIntent.FLAG_CANCEL_CURRENT), ActivityOptionsHelper.createOptions());
        } else {
            return PendingIntent.getBroadcast(context, requestCode, trampolineIntent, PendingIntentFlagHelper.adjustFlags(PendingIntent.FLAG_CANCEL_CURRENT));
        }
    }

    private static boolean isAtLeastS() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

}
