/*
 * Acts as the process-wide hub for push messages. It keeps three registries: message type to tap
 * handler, message type to notification displayer, and style name to style-builder factory.
 * onReceiveMessage parses JSON into a PushObject and posts a system notification whose tap opens
 * ActivityPushMessageHandler with that object attached. onLandingMessage then routes the object to
 * a handler by its derived type. displayNotification picks a displayer by type, falls back to a
 * default displayer, and refuses to show anything while the blacklist check is on. A small LRU
 * cache also records message IDs already shown through agoo.
 */
package com.alibaba.intl.android.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.LruCache;

import androidx.annotation.Nullable;

import com.galnetra.android.app.R;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.network.util.JsonMapper;
import com.alibaba.intl.android.notification.activity.ActivityPushMessageHandler;
import com.alibaba.intl.android.notification.black.NotificationBlackListManager;
import com.alibaba.intl.android.notification.builder.NotificationBuilder;
import com.alibaba.intl.android.notification.builder.NotificationStyleBuilder;
import com.alibaba.intl.android.notification.displayer.NotificationDisplayer;
import com.alibaba.intl.android.notification.pojo.PushMessage;
import com.alibaba.intl.android.notification.pojo.PushObject;
import com.alibaba.intl.android.notification.style.NotificationStyleBuilderOne;
import com.alibaba.intl.android.notification.style.NotificationStyleBuilderThree;
import com.alibaba.intl.android.notification.style.NotificationStyleBuilderTwo;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.ActivityOptionsHelper;
import unnamed.PendingIntentFlagHelper;

public class PushCenter {

    public static final String _MESSAGE_SCHEMA_TYPE = "_message_schema_type";
    public static final String _EXTRA_PUSH_OBJECT = "_extra_push_object";
    private static final String DEFUALT_DISPLAYER = "default_displayer";
    private static final String TAG = "PushCenter";
    private static final int CACHED_WX_MSG_ID_CAPACITY = 10;
    private HashMap<String, MessageHandler> mMessageHandlerMap = new HashMap();
    private HashMap<String, NotificationStyleBuilder.Builder> mMessageStyleMap = new HashMap<String, NotificationStyleBuilder.Builder>();
    private HashMap<String, NotificationDisplayer> mNotificationDisplayers = new HashMap<String, NotificationDisplayer>();
    /**
     * Starts at 100, and each sendNotification takes two values: one as the PendingIntent request
     * code and one as the notification id. The first call uses 100 and 101, the next 102 and 103.
     */
    private AtomicInteger mNotificationIndex = new AtomicInteger(100);
    private NotificationDisplayer mDefaultDisplayer = null;
    private NotificationService mNotificationManager;
    private NotificationConfiguration mNotificationConfiguration;
    private Intent mLandingIntent;
    /**
     * 记录已由 agoo 展示过的消息ID
     */
    private static LruCache<String, String> mShowedWxMsgIdsByAgoo;

    /**
     * Registers the built-in styles. Several names share one factory, so "IMAGES" and
     * "clc_message_image_style_1" both build NotificationStyleBuilderOne, and each build call
     * creates a fresh builder.
     */
    private PushCenter() {

        NotificationStyleBuilder.Builder builder1 = new NotificationStyleBuilder.Builder() {
            @Override
            public NotificationStyleBuilder build() {
                return new NotificationStyleBuilderOne();
            }
        };

        NotificationStyleBuilder.Builder builder2 = new NotificationStyleBuilder.Builder() {
            @Override
            public NotificationStyleBuilder build() {
                return new NotificationStyleBuilderTwo();
            }
        };

        NotificationStyleBuilder.Builder builder3 = new NotificationStyleBuilder.Builder() {
            @Override
            public NotificationStyleBuilder build() {
                return new NotificationStyleBuilderThree();
            }
        };

        registerStyle("clc_message_image_style_1", builder1);
        registerStyle("clc_message_image_style_2", builder2);
        registerStyle("style_notify_news", builder3);
        registerStyle("IMAGES", builder1);
        registerStyle("LARGE_IMAGE", builder2);
        registerStyle("SMALL_IMAGE", builder3);
        registerStyle("IMAGE_ATTR", builder3);

    }

    /**
     * INSTANCE is created when this holder class is first initialized, which happens on the first
     * getInstance call and is serialized by the JVM's class initialization.
     */
    public static class SingletonHolder {
        private static final PushCenter INSTANCE = new PushCenter();

        private SingletonHolder() {
        }
    }

    public static PushCenter getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * A non-empty schema field (SC) in actionParam or exts takes priority and routes to
     * _MESSAGE_SCHEMA_TYPE. Otherwise the type comes from agooMessageType, then actionParam.MT,
     * then exts.MT, taking the first non-empty one. Example: empty actionParam.SC and exts.SC "x"
     * gives the schema type. When nothing is set the result can be null or empty.
     */
    private String getMessageType(PushObject message) {

        String messageType = null;

        // 首先判断是否寻址
        if (message.actionParam != null && !TextUtils.isEmpty(message.actionParam.SC)) {
            messageType = _MESSAGE_SCHEMA_TYPE;
        } else if (message.exts != null && !TextUtils.isEmpty(message.exts.SC)) {
            messageType = _MESSAGE_SCHEMA_TYPE;
        } else {
            // 消息类型
            messageType = message.agooMessageType;
            if (TextUtils.isEmpty(messageType)) {
                if (message.actionParam != null) {
                    messageType = message.actionParam.MT;
                }
            }
            if (TextUtils.isEmpty(messageType)) {
                if (message.exts != null) {
                    messageType = message.exts.MT;
                }
            }
        }

        return messageType;
    }

    public boolean onLandingMessage(Context context, PushObject message) {
        // Returns false when no handler is registered for the derived type; a null type matches
        // only if a handler was registered under null.
        MessageHandler messageHandler = mMessageHandlerMap.get(getMessageType(message));
        return messageHandler != null && messageHandler.handleMessage(context, message);
    }

    public boolean onLandingMessage(Context context, Intent intent) {
        return onLandingMessage(context, (PushObject) intent.getSerializableExtra(_EXTRA_PUSH_OBJECT));
    }

    /**
     * A later registration for the same type replaces the earlier handler, and the same handler
     * may be registered under several types at once.
     */
    public void registerMessageHandler(MessageHandler pushHandler, String... messageTypes) {

        int messageTypesLen = messageTypes.length;

        for (int i = 0; i < messageTypesLen; i++) {
            mMessageHandlerMap.put(messageTypes[i], pushHandler);
        }

    }

    public void addNotificationDisplayer(NotificationDisplayer notificationDisplayer,
                                         String... messageTypes) {
        for (String messageType : messageTypes) {
            mNotificationDisplayers.put(messageType, notificationDisplayer);
        }
    }

    public void registerStyle(String styleName, NotificationStyleBuilder.Builder builder) {
        mMessageStyleMap.put(styleName, builder);
    }

    /**
     * Returns a new style builder per call, or null for an unregistered style name.
     */
    public NotificationStyleBuilder getBuilderByStyle(String styleName) {

        NotificationStyleBuilder.Builder builder = mMessageStyleMap.get(styleName);

        if (builder == null) {
            return null;
        }

        return builder.build();
    }

    public void sendNotification(Context context, PushObject message) {

        // The service is created once with the first context and then re-attached on every call,
        // so each notification uses the context it was sent with.
        if (mNotificationManager == null) {
            mNotificationManager = new NotificationService(context);
        }

        mNotificationManager.attachContext(context);

        Intent landingIntent = new Intent(context, ActivityPushMessageHandler.class);
        landingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        landingIntent.putExtra(_EXTRA_PUSH_OBJECT, message);

        // A distinct request code per call keeps one PendingIntent from matching another. Without
        // it, FLAG_CANCEL_CURRENT would cancel the previous notification's intent and its attached
        // PushObject.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                mNotificationIndex.getAndIncrement(), landingIntent,
                PendingIntentFlagHelper.getFlags(PendingIntent.FLAG_CANCEL_CURRENT), ActivityOptionsHelper.getOptions());

        Notification systemNotification = new NotificationBuilder<>(context,
                context.getString(R.string.app_name), message.title)
                .setPendingIntent(pendingIntent)
                .build();

        // Without a configuration, no default sound, vibration or light flags are added. The flags
        // are ORed together, so any combination can apply.
        if (mNotificationConfiguration != null) {

            if (mNotificationConfiguration.isNeedSound()) {
                systemNotification.defaults |= Notification.DEFAULT_SOUND;
            }

            if (mNotificationConfiguration.isNeedVibrate()) {
                systemNotification.defaults |= Notification.DEFAULT_VIBRATE;
            }

            if (mNotificationConfiguration.isNeedLedLight()) {
                systemNotification.defaults |= Notification.DEFAULT_LIGHTS;
            }

        }

        // Takes a fresh value from the counter, so the notification id is always one more than
        // this call's request code and never repeats it.
        mNotificationManager.notify(mNotificationIndex.getAndIncrement(), systemNotification);

    }

    @Nullable
    public NotificationRoute getNotificationTargetRoute(Context context, PushMessage pushMessage, String type) {
        // Returns null for a null message, an empty type, or a type with no displayer; unlike
        // displayNotification, there is no default-displayer fallback here.
        if (pushMessage == null || TextUtils.isEmpty(type)) {
            return null;
        }

        NotificationDisplayer notificationDisplayer = mNotificationDisplayers.get(type);
        if (notificationDisplayer == null){
            return null;
        }

        return notificationDisplayer.buildNotificationTargetRoute(context,pushMessage,type);
    }

    public boolean displayNotification(Context context, PushMessage pushMessage, String type) {

        if (null == pushMessage) {
            return false;
        }

        // The type-specific displayer is tried first and the default one only when the type is
        // empty or unregistered; the method returns false when neither exists or the displayer
        // declines the message.
        NotificationDisplayer notificationDisplayer = null;

        if (!TextUtils.isEmpty(type)) {
            notificationDisplayer = mNotificationDisplayers.get(type);
        }

        if (notificationDisplayer == null) {
            notificationDisplayer = mDefaultDisplayer;
        }

        if (notificationDisplayer != null && notificationDisplayer.isNeedDisplay(pushMessage)) {
            // The blacklist is checked only after a displayer has agreed to show the message, and
            // a hit drops it with a false result.
            boolean isInBlackList = NotificationBlackListManager.getInstance().isCurrentInBlackList(2);
            if (isInBlackList) {
                logMsg(TAG, "displayNotification CurrentInBlackList!!!");
                return false;
            }

            // Any Throwable thrown by the displayer is swallowed, and the method then returns
            // false.
            try {
                return notificationDisplayer.display(context, pushMessage, type);
            } catch (Throwable t) {
            }
        } else {
            logMsg(TAG, "displayNotification displayer null or not NeedDisplay!!!");
        }

        return false;
    }

    public void onReceiveMessage(Context context, String msg) {

        if (TextUtils.isEmpty(msg)) {
            return;
        }

        PushObject notification = null;
        try {
            // Malformed JSON leaves notification null, so the message is dropped without showing
            // anything.
            notification = JsonMapper.json2pojo(msg, PushObject.class);
        } catch (Exception exception) {
        }

        // 消息无效，不需要展现notification
        if (notification == null) {
            return;
        }

        sendNotification(context, notification);

    }

    public void setNotificationConfiguration(NotificationConfiguration notificationConfiguration) {
        this.mNotificationConfiguration = notificationConfiguration;
    }

    /**
     * @param msgId 消息ID
     */
    public void putShowedWxMsg(String msgId) {
        // Empty IDs are ignored. The stored value is an empty string because only the presence of
        // the key matters to checkMsgShowedByAgoo.
        if (TextUtils.isEmpty(msgId)) {
            return;
        }
        if (mShowedWxMsgIdsByAgoo == null) {
            mShowedWxMsgIdsByAgoo = new LruCache<>(CACHED_WX_MSG_ID_CAPACITY);
        }
        mShowedWxMsgIdsByAgoo.put(msgId, "");
    }

    public boolean checkMsgShowedByAgoo(String msgId) {
        if (mShowedWxMsgIdsByAgoo == null) {
            return false;
        }
        // A hit also marks the ID as recently used, so an ID that keeps being checked stays in the
        // cache longer.
        return mShowedWxMsgIdsByAgoo.get(msgId) != null;
    }

    public void setDefaultNotificationDisplayer(NotificationDisplayer notificationDisplayer) {
        this.mDefaultDisplayer = notificationDisplayer;
    }

    public void setLandingIntent(Intent intent) {
        mLandingIntent = intent;
    }

    public Intent getLandingIntent() {
        return mLandingIntent;
    }

    public static void logMsg(String tag, String msg) {
        SourcingBase.getInstance().getRuntimeContext().isDebug();
    }

}
