/*
 * Base for posting one push message as a system notification. Subclasses supply the id, group
 * name, click PendingIntent and target route, and may override the title, content, tag, actions,
 * images and style. display gathers these from the message and feeds them, with the channel id, to
 * a NotificationBuilder. It then hands the builder to sendNotification, which builds the
 * Notification asynchronously and posts it through the injected manager. A message without a
 * PendingIntent is logged and dropped.
 */
package com.alibaba.intl.android.notification.displayer;

import android.alibaba.support.base.service.pojo.ImageInfo;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.notification.INotificationManager;
import com.alibaba.intl.android.notification.NotificationRoute;
import com.alibaba.intl.android.notification.PushCenter;
import com.alibaba.intl.android.notification.builder.NotificationBuilder;
import com.alibaba.intl.android.notification.pojo.PushMessage;
import com.alibaba.intl.android.notification.pojo.PushMessageExts;

import java.util.List;

import unnamed.AppInfoUtils;

public abstract class NotificationDisplayer {
    private static final String TAG = "NotificationDisplayer";
    /**
     * May be null, in which case getContext falls back to the application context and keeps it.
     * display itself uses the context passed to it.
     */
    private Context mContext;
    /**
     * Set once. When it is null, sendNotification only logs and nothing is posted.
     */
    private final INotificationManager mManager;
    /**
     * Null until setChannelId is called, and the builder then receives null as its channel.
     */
    private String mChannelId;

    public NotificationDisplayer(Context context, INotificationManager manager) {
        mContext = context;
        mManager = manager;
    }

    /**
     * 创建这个Notification的目标路由地址
     */
    public abstract NotificationRoute buildNotificationTargetRoute(Context context,
                                                                   PushMessage message, String fromExt);

    /**
     * Returns false only when getPendingIntent gives null. Otherwise it returns true as soon as
     * the builder is handed off, even though the Notification is built later and posting can still
     * fail inside the callback. isNeedDisplay is not consulted here.
     */
    public boolean display(Context context, PushMessage message, String fromExt) {
        String title = getTitle(message);
        String content = getContent(message);
        PendingIntent pendingIntent = getPendingIntent(context, message, fromExt);
        if (pendingIntent == null) {
            PushCenter.logMsg(TAG, "display. pendingIntent null. title=" + title + ",content=" + content);
            return false;
        }

        NotificationBuilder builder = (NotificationBuilder) new NotificationBuilder(
                context, title, content)
                .setId(getId(message))
                .setNotifyTag(getNotifyTag(message))
                .setGroupName(getGroupName(message))
                .setChannelId(getChannelId())
                .setPendingIntent(pendingIntent)
                .setImageInfo(getImageInfo(message))
                .setStyle(getStyle(message));

        List<NotificationCompat.Action> actionList = getActions(message);
        if (actionList != null) {
            for (NotificationCompat.Action action : actionList) {
                builder.addAction(action);
            }
        }
        // The "msgId" entry of the IM extra map is cast to String, so a value of another type
        // throws here before anything is sent. A missing key sets null.
        if (message.getImPushExtraMap() != null) {
            builder.setMsgId((String)message.getImPushExtraMap().get("msgId"));
        }
        sendNotification(builder);
        return true;
    }

    /**
     * 操作按钮
     */
    @Nullable
    public List<NotificationCompat.Action> getActions(PushMessage message) {
        // Null means no action buttons, and display then skips its loop.
        return null;
    }

    public String getChannelId() {
        return mChannelId;
    }

    /**
     * Notification显示内容
     */
    public String getContent(PushMessage message) {
        return message.text;
    }

    public Context getContext() {
        // Filled lazily, so a displayer created with a null context still returns a usable
        // context.
        if (mContext == null) {
            mContext = SourcingBase.getInstance().getApplicationContext();
        }
        return mContext;
    }

    /**
     * 获取Notification的ID，编一个不冲突的数字即可
     */
    public abstract int getId(PushMessage message);

    /**
     * 提供标识符，用作分组
     */
    public abstract String getGroupName(PushMessage message);

    /**
     * 可以返回不同的图片信息，在Notification中展示
     */
    public List<ImageInfo> getImageInfo(PushMessage message) {
        // Messages without exts show no images; getStyle below follows the same rule.
        if (message.exts != null) {
            return message.exts.getImageInfo();
        }
        return null;
    }

    /**
     * 获取Notification的Tag
     */
    public String getNotifyTag(PushMessage message) {
        return null;
    }

    /**
     * 解析推送消息，得到点击通知后的PendingIntent
     */
    public abstract PendingIntent getPendingIntent(Context context,
                                                   PushMessage message,
                                                   String fromExt);

    public String getStyle(PushMessage message) {
        if (message.exts != null) {
            return message.exts.getStyle();
        }
        return null;
    }

    /**
     * Notification展示的标题
     */
    public String getTitle(PushMessage message) {
        return message.title;
    }

    /**
     * @return 是否需要展示一条通知
     */
    public boolean isNeedDisplay(PushMessage message) {
        // The default shows every message; a subclass can override this to filter messages.
        return true;
    }

    public void sendNotification(final NotificationBuilder builder) {
        if (mManager != null) {
            if (SourcingBase.getInstance().getRuntimeContext().isDebug()) {
                PushCenter.logMsg(TAG, "sendNotification buildAsync begin. " +
                        "builder=" + builder);
            }
            // The callback runs whenever the builder finishes, which may be after display has
            // returned. In debug builds, the two log lines mark the start of the build and the
            // moment of posting.
            builder.buildAsync(new NotificationBuilder.OnCallNotification() {
                @Override
                public void onCallNotification(Notification notification) {
                    if (SourcingBase.getInstance().getRuntimeContext().isDebug()) {
                        PushCenter.logMsg(TAG, "sendNotification notifyNotification " +
                                "by manager. builder=" + builder);
                    }
                    // RuntimeExceptions from posting go to AppInfoUtils.handleException. Checked
                    // exceptions are dropped without logging, so the caller never learns that a
                    // post failed.
                    try {
                        mManager.notifyNotification(notification, builder);
                    } catch (RuntimeException e) {
                        AppInfoUtils.handleException(e);
                    } catch (Exception e) {
                    }
                }
            });
        } else {
            PushCenter.logMsg(TAG, "sendNotification error! mManager null");
        }
    }

    public void setChannelId(String channelId) {
        // Must be called before display for the channel to reach the builder.
        mChannelId = channelId;
    }
}
