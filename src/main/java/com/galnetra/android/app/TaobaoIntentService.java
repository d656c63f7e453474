/*
 * Receives push messages through the superclass's service callbacks, parses the intent's "body"
 * extra into a PushMessage, and shows a notification for it on the main thread. handleOnMessage
 * reads the extras and works out the message type, then posts a Runnable to a main-looper Handler.
 * That Runnable asks PushCenter to display the notification and records tracking events according
 * to whether it was displayed. The same Handler also debounces a delayed message that tells
 * MsgBoxInterface a push arrived. The Handler is built in the constructor, rebuilt in
 * onHandleIntent after onDestroy clears it, and while it is null incoming messages are dropped.
 */
package com.galnetra.android.app;

import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.hermes.im.notification.InAppNotificationManager;
import com.alibaba.im.common.utils.SysUtil;
import com.alibaba.intl.android.apps.poseidon.app.net.ThirdPushChannel;
import com.alibaba.intl.android.apps.poseidon.app.notification.MessageBodyParser;
import com.alibaba.intl.android.msgbox.base.MsgBoxInterface;
import com.alibaba.intl.android.network.util.StringUtil;
import com.alibaba.intl.android.notification.PushCenter;
import com.alibaba.intl.android.notification.PushRouteReceiver;
import com.alibaba.intl.android.notification.PushTrackUtils;
import com.alibaba.intl.android.notification.pojo.PushAgooExitInfo;
import com.alibaba.intl.android.notification.pojo.PushMessage;
import com.alibaba.intl.android.notification.pojo.PushMessageExts;
import com.alibaba.intl.android.notification.pojo.PushNotificationMessage;
import com.alibaba.openatm.util.ImLog;
import com.taobao.agoo.TaobaoBaseIntentService;

import unnamed.Logger5;

public class TaobaoIntentService extends TaobaoBaseIntentService {

    private static final String TAG = "Agoo";
    private static final String TRACK_SHOW = "2020MC_ACCS_Push_Show";
    /**
     * Created lazily by getExposurePageInfo and then reused for every push-show exposure event.
     */
    private PageTrackInfo mExposurePageInfo;

    /**
     * Shared by the display runnables and the arrival debounce, all on the main looper; it is null
     * from onDestroy until executeHandlerInit runs again.
     */
    private Handler mHandler;
    /**
     * The "what" code of the debounced arrival message that handleMessage turns into a
     * notifyPushMessageArrived call.
     */
    private static final int MESSAGE_ARRIVED_VALUE = 9;

    public TaobaoIntentService() {
        executeHandlerInit();
    }

    /**
     * Returns early when a handler already exists, so the calls from the constructor and from
     * onHandleIntent create at most one handler between destroys.
     */
    private void executeHandlerInit(){
        if (mHandler != null) {
            return;
        }
        mHandler = new Handler(Looper.getMainLooper()){
            @Override
            public void dispatchMessage(@NonNull Message msg) {
                try {
                    super.dispatchMessage(msg);
                }catch (Throwable e) {
                }
            }

            @Override
            public void handleMessage(@NonNull Message msg) {
                try {
                    if(msg.what == MESSAGE_ARRIVED_VALUE){
                        // Uses the SourcingBase application context when it is available, and the
                        // service's own application context otherwise.
                        Context context = SourcingBase.getInstance().getApplicationContext();
                        if (context == null){
                            context = getApplicationContext();
                        }
                        MsgBoxInterface msgBoxInterface = MsgBoxInterface.getInstance();
                        if (msgBoxInterface != null) {
                            msgBoxInterface.notifyPushMessageArrived(context);
                        }
                    } else {
                        super.handleMessage(msg);
                    }
                }catch (Throwable e) {
                }
            }

            @Override
            public boolean sendMessageAtTime(@NonNull Message msg, long uptimeMillis) {
                try {
                    return super.sendMessageAtTime(msg, uptimeMillis);
                }catch (Throwable e) {
                    return true;
                }
            }
        };
    }

    private PageTrackInfo getExposurePageInfo(){
        if(mExposurePageInfo == null){
            mExposurePageInfo = new PageTrackInfo("push");
        }

        return mExposurePageInfo;
    }

    /**
     * True only when exts.SC contains one of the two meeting markers; a null message, exts or SC
     * gives false.
     */
    private boolean isInAppMessage(PushMessage pushMessage) {
        if (pushMessage == null || pushMessage.exts == null || pushMessage.exts.SC == null) {
            return false;
        }
        return pushMessage.exts.SC.contains("aliyunMeeting") || pushMessage.exts.SC.contains("multiMeeting");
    }

    /**
     * Any exception while querying NotificationManagerCompat is treated as notifications being
     * disabled.
     */
    private static boolean notificationSystemEnable(Context context) {
        boolean systemNotificationEnable;
        try {
            NotificationManagerCompat notification = NotificationManagerCompat.from(context);
            systemNotificationEnable = notification.areNotificationsEnabled();
        } catch (Exception e) {
            systemNotificationEnable = false;
        }

        return systemNotificationEnable;
    }

    private void trackMCPushMessageShow(PushMessageExts extsInfo){
        if(extsInfo == null){
            return;
        }

        // Writes the empty string back into the caller's exts object, not just into the event.
        if(extsInfo.uuid == null)
            extsInfo.uuid = "";

        TrackMap map = new TrackMap("pushId", extsInfo.uuid)
                .addMap("bizType", PushRouteReceiver.getTrackShowBizType(extsInfo.MT))
                .addMap("showTime", System.currentTimeMillis())
                .addMap("ifInnerPush", "0");

        if(extsInfo.tag != null){
            map.addMap("exts_tag", "" + extsInfo.tag);
        }

        // The message, sender, receiver and send-time fields are added only when AGOO_EXTINFO has
        // a non-empty tag, and each one only if its key has a value.
        PushAgooExitInfo agooExtInfo = extsInfo.AGOO_EXTINFO;
        if(agooExtInfo != null && !TextUtils.isEmpty(agooExtInfo.tag)){
            String msgId = extsInfo.AGOO_EXTINFO.getValue("msgId");
            if(msgId != null)
                map.addMap("messageId", msgId);

            String from = extsInfo.AGOO_EXTINFO.getValue("from");
            if(from != null)
                map.addMap("senderId", from);

            String to = extsInfo.AGOO_EXTINFO.getValue("to");
            if(to != null)
                map.addMap("receiverId", to);

            String sendTime = extsInfo.AGOO_EXTINFO.getValue("ts");
            if(sendTime != null)
                map.addMap("sendTime", sendTime);
        }

        BusinessTrackInterface.getInstance().trackExposureEvent(getExposurePageInfo(),
                TRACK_SHOW, "600", map);
    }

    /**
     * Records that an offline IM push was received, with whether system notifications are enabled
     * and the raw body string.
     */
    private void trackOfflineImNotification(Context context, String message){
        TrackMap trackMap = new TrackMap();
        trackMap.addMap("userid_match_success", "true");
        trackMap.addMap("show_to_user", notificationSystemEnable(context));
        trackMap.addMap("track_create_time", System.currentTimeMillis());
        trackMap.addMap("userInfo", message);
        BusinessTrackInterface.getInstance().trackCustomEvent("track_mobile_push", "didReceivePush", trackMap);
    }


    /**
     * Returns without showing anything when the handler is null, when reading the extras throws,
     * when the body is empty, when parsing yields null, or when no type can be found.
     */
    public void handleOnMessage(Context context, Intent intent) {
        Handler handler = mHandler;
        if (handler == null){
            return;
        }

        String body;
        String type;
        String source;
        String messageId;
        try {
            body = intent.getStringExtra("body");
            type = intent.getStringExtra("type");
            source = intent.getStringExtra("message_source");
            messageId = intent.getStringExtra("id");

            // Inside the try, so a failure while tracking the channel also drops the message.
            ThirdPushChannel.trackThirdPushChannelMsg(source, messageId);
        } catch (Exception ex){
            return;
        }

        if (ImLog.debug()) {
            ImLog.dMsg(TAG, "handleOnMessage offline. type=" + type + ",messageId=" + messageId + "\n,source=" + source + "\n,messages=" + body);
        }

        if (TextUtils.isEmpty(body)) {
            return;
        }

        final PushMessage pushMessage = MessageBodyParser.parseMessageBody(body);
        if (pushMessage == null) {
            return;
        }

        // A non-empty exts.MT wins over the intent's "type" extra: MT "a" with type "b" gives "a",
        // while an empty MT gives "b".
        final String msgType = pushMessage.exts != null && !TextUtils.isEmpty(pushMessage.exts.MT) ? pushMessage.exts.MT : type;
        if (StringUtil.isEmptyOrNull(msgType)) {
            return;
        }

        // Stores the intent's "id" extra on the message under AliAgooMsgID before it is displayed.
        pushMessage.addImPushExtra("AliAgooMsgID", messageId);

        if(isInAppMessage(pushMessage)){
            // in-app meeting messages get no system notification
            handler.post(() -> {});
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    PushCenter center = PushCenter.getInstance();
                    boolean display;
                    // Both trade-manager types are displayed as "ali_trade_manager_in_app" when
                    // the app is in the foreground and the in-app notification manager accepts the
                    // trigger; otherwise the original type is kept.
                    if ("ali_trade_manager".equals(msgType) || "icbu_sc_tradeManager_push".equals(msgType)) {
                        String tradeType = msgType;
                        if (SysUtil.isForeground() && InAppNotificationManager.getInstance().useInAppNotificationWithTrigger()) {
                            tradeType = "ali_trade_manager_in_app";
                        }
                        display = PushCenter.getInstance().displayNotification(getApplicationContext(), pushMessage, tradeType);
                    } else {
                        display = center.displayNotification(getApplicationContext(), pushMessage, msgType);
                    }

                    // Only a displayed icbu_sc_tradeManager_push with a non-empty wangxinMsgId
                    // records that id in PushCenter and logs the offline IM event.
                    if(display && TextUtils.equals(msgType, "icbu_sc_tradeManager_push")){
                        PushMessageExts extsInfo = pushMessage.exts;
                        if(extsInfo != null && !TextUtils.isEmpty(extsInfo.wangxinMsgId)){
                            center.putShowedWxMsg(pushMessage.exts.wangxinMsgId);
                            trackOfflineImNotification(context, body);
                        }
                    }

                    try{
                        // For every type except the two trade-manager ones, the pending arrival
                        // message is removed and sent again with a 1000 ms delay. A burst of
                        // pushes less than a second apart therefore gives one
                        // notifyPushMessageArrived call, one second after the last push.
                        if(!TextUtils.equals(msgType, "icbu_sc_tradeManager_push") && !TextUtils.equals(msgType, "ali_trade_manager")) {
                            // Read again because onDestroy may have cleared the field after this
                            // runnable was posted. Returning here also skips all display tracking
                            // below.
                            Handler currentHandler = mHandler;
                            if (currentHandler == null) {
                                return;
                            }
                            currentHandler.removeMessages(MESSAGE_ARRIVED_VALUE);
                            currentHandler.sendEmptyMessageDelayed(MESSAGE_ARRIVED_VALUE, 1000);
                        }
                    }catch (Throwable e){}

                    // A failed display logs Push_Display_false with the message tag and stops
                    // before any arrive or display tracking.
                    if(!display){
                        if(pushMessage != null){
                            TrackMap trackMap = new TrackMap();
                            trackMap.put("param", pushMessage.getMsgTag());
                            BusinessTrackInterface.getInstance().trackEvent("Push_Display_false", trackMap);
                        }
                        return;
                    }

                    // Every displayed message logs its arrive event. The display event goes
                    // through this TrackMap only when the tag is empty; otherwise PushTrackUtils
                    // logs it with a media flag.
                    PushNotificationMessage notificationMessage = PushNotificationMessage.build(msgType, pushMessage);
                    TrackMap trackMap = new TrackMap();
                    trackMap.put("param", notificationMessage.arrive);
                    BusinessTrackInterface.getInstance().trackEvent(notificationMessage.pageName, trackMap);

                    String msgTag = pushMessage.getMsgTag();
                    // Messages whose exts carry image info are counted as media pushes in the
                    // tag-based display tracking.
                    boolean isMediaType = (pushMessage.exts != null && pushMessage.exts.getImageInfo() != null);

                    if (TextUtils.isEmpty(msgTag)) {
                        trackMap.put("param", notificationMessage.display);
                        BusinessTrackInterface.getInstance().trackEvent(notificationMessage.pageName, trackMap);
                    } else {
                        PushTrackUtils.track(msgTag, PushTrackUtils.TRACK_ACTION_DISPLAY, msgType, isMediaType);
                    }

                    try{
                        // Guarded on its own so a failure while building the exposure event cannot
                        // affect the display that has already happened.
                        trackMCPushMessageShow(pushMessage.exts);
                    }catch (Throwable e) {

                    }
                } catch (Exception ignore) {
                }
            }
        });

    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears pending arrival messages and all queued display runnables so none run after
        // destruction; nulling the field then makes handleOnMessage drop later messages.
        if(mHandler != null){
            try{
                mHandler.removeMessages(MESSAGE_ARRIVED_VALUE);
                mHandler.removeCallbacksAndMessages(null);
            }catch (Throwable e) {

            }
        }

        mHandler = null;
    }

    @Override
    public void onError(Context context,String anInt) {
        // Only logs the error id, and only when Logger5 logging is enabled.
        if (Logger5.isLogEnabled()) {
            Logger5.log(TAG, "onError errorId: "+anInt);
        }
    }

    @Override
    public void onHandleIntent(Intent intent) {
        try{
            // Rebuilds the handler if onDestroy cleared it, before the superclass handles the
            // intent.
            executeHandlerInit();
            super.onHandleIntent(intent);
        }catch (Throwable e){
        }
    }

    @Override
    public void onMessage(Context context, Intent intent) {
        try{
            // Any Throwable from parsing, extras or posting is swallowed so it does not propagate
            // out of the service callback.
            handleOnMessage(context, intent);
        }catch (Throwable e){
        }
    }

    @Override
    public void onRegistered(Context context,String s) {
        if (Logger5.isLogEnabled()) {
            Logger5.log(TAG, "onRegistered registrationId: "+s);
        }
    }

    @Override
    public void onUnregistered(Context context,String s) {
        if (Logger5.isLogEnabled()) {
            Logger5.log(TAG, "onUnregistered registrationId: "+s);
        }
    }
}
