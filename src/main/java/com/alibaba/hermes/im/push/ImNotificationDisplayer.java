package com.alibaba.hermes.im.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.intl.android.notification.INotificationManager;
import com.alibaba.intl.android.notification.NotificationRoute;
import com.alibaba.intl.android.notification.PushTrackUtils;
import com.alibaba.intl.android.notification.displayer.NotificationDisplayer;
import com.alibaba.intl.android.notification.pojo.PushMessage;
import com.alibaba.intl.android.notification.pojo.PushMessageExts;
import com.alibaba.im.common.utils.ImIdHelper;
import com.alibaba.openatm.callback.ImCallback;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.model.ImUser;
import android.alibaba.track.base.model.TrackFrom;
import android.nirvana.core.async.TaskFactory;

import unnamed.ExecutorRegistry;

/**
 * Chat message pushes ("ali_trade_manager"): one notification slot for all chat messages, grouped
 * as "im"; a tap opens the push's link (the chat link, enalibaba://messageMain?f=..&t=..) inside
 * the app, through the tracking trampoline.
 */
public class ImNotificationDisplayer extends NotificationDisplayer {

    public static final int IM_MESSAGE_NOTIFY_ID = 0x1001;

    public ImNotificationDisplayer(Context context, INotificationManager manager) {
        super(context, manager);
    }

    /**
     * The push of a chat message received in the app: the title (null: the sender's name), the
     * text and the chat link the offline pushes carry (enalibaba://messageMain?f=sender login id
     * &t=own login id), tagged with the message id. The sender's login id is looked up off the main
     * thread when the message lacks it; the callback is answered on the main thread, with an error
     * when either login id is unknown.
     */
    public static void buildPushMessage(final ImMessage message, final String selfAliId, final String content,
                                        final String title, final ImCallback<PushMessage> callback) {
        TaskFactory.forJob(() -> {
            ImUser author = message.getAuthor();
            String senderLoginId = author != null ? author.getLoginId() : null;
            if (TextUtils.isEmpty(senderLoginId) && author != null && !TextUtils.isEmpty(author.getAliId())) {
                senderLoginId = ImIdHelper.getInstance().loginIdByAliIdWithIOBlock(author.getAliId(), new TrackFrom("imPush"));
            }
            String selfLoginId = TextUtils.isEmpty(selfAliId) ? null : ImIdHelper.getInstance().loginIdBySelfAliId(selfAliId);
            if (TextUtils.isEmpty(senderLoginId) || TextUtils.isEmpty(selfLoginId)) {
                throw new IllegalStateException("login id unknown: sender=" + senderLoginId + ",self=" + selfLoginId);
            }
            PushMessage push = new PushMessage();
            push.title = !TextUtils.isEmpty(title) ? title
                    : (author != null && !TextUtils.isEmpty(author.getDisplayName()) ? author.getDisplayName() : senderLoginId);
            push.text = content;
            push.exts = new PushMessageExts();
            push.exts.SC = Uri.parse("enalibaba://messageMain").buildUpon()
                    .appendQueryParameter("f", senderLoginId)
                    .appendQueryParameter("t", selfLoginId)
                    .build().toString();
            push.exts.tag = message.getId();
            push.exts.uuid = message.getId();
            return push;
        }).success(callback::onSuccess)
                .error(e -> callback.onError(e, e.getMessage()))
                .fire(ExecutorRegistry.getNetworkQueue());
    }

    /** Whether this device takes part in the online-push experiment: no such experiment runs in this build. */
    public static boolean isInOnlinePushDPBucket() {
        return false;
    }

    @Override
    public NotificationRoute buildNotificationTargetRoute(Context context, PushMessage message, String fromExt) {
        return new NotificationRoute(message.exts != null ? message.exts.SC : null);
    }

    @Override
    public int getId(PushMessage message) {
        return IM_MESSAGE_NOTIFY_ID;
    }

    @Override
    public String getGroupName(PushMessage message) {
        return "im";
    }

    /** Null (nothing shown) when the push carries no link. */
    @Override
    public PendingIntent getPendingIntent(Context context, PushMessage message, String fromExt) {
        String url = buildNotificationTargetRoute(context, message, fromExt).url;
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Intent landing = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .setPackage(context.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PushTrackUtils.buildAnalyticPendingIntent(context, landing, fromExt,
                message.getMsgTag(), false, message.exts);
    }
}
