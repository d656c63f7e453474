/*
 * Turns IM pushes for the signed-in account into system notifications, and also posts reply
 * success or failure notices. onResume registers one push listener per account, and each pushed
 * message goes to checkAndShowNotification. That method filters the message, asks asynchronously
 * whether the conversation is muted, and may preload chat data. showNotificationImMessage then
 * picks the text: an inquiry dispatch card's filled template, a business card fetched on the
 * network queue, or the raw content. displayNotification may swap video or file text by A/B
 * bucket, builds a PushMessage, hands it to PushCenter and tracks a show event. Reply notices
 * share one fixed id, and their tags are kept in mReplyNotifyTags so cleanNotification can cancel
 * them on logout.
 */
package com.alibaba.hermes.im.presenter;

import android.alibaba.ab.interfaces.ABTestInterface;
import android.alibaba.member.base.MemberInterface;
import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackFrom;
import android.alibaba.track.base.model.TrackMap;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nirvana.core.async.TaskFactory;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.galnetra.android.app.R;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.hermes.HermesManager;
import com.alibaba.hermes.im.ActivityImNotification;
import com.alibaba.hermes.im.ChattingActivityV2;
import com.alibaba.hermes.im.conversation.ChatPerformanceManager;
import com.alibaba.hermes.im.conversation.LoadRecommendActionsFlow;
import com.alibaba.hermes.im.conversation.ParseMessageFlow;
import com.alibaba.hermes.im.notification.ImNotificationController;
import com.alibaba.hermes.im.notification.InAppNotificationManager;
import com.alibaba.hermes.im.push.ImNotificationDisplayer;
import com.alibaba.hermes.im.sdk.biz.BizChat;
import com.alibaba.hermes.im.sdk.pojo.BizCardNotificationContent;
import com.alibaba.im.common.ImEngine;
import com.alibaba.im.common.model.im.IcbuMessageExtraInfo;
import com.alibaba.im.common.utils.BusinessCardUtil;
import com.alibaba.im.common.utils.HermesUtils;
import com.alibaba.im.common.utils.SysUtil;
import com.alibaba.intl.android.notification.PushCenter;
import com.alibaba.intl.android.notification.PushTrackUtils;
import com.alibaba.intl.android.notification.builder.NotificationBuilder;
import com.alibaba.intl.android.notification.pojo.PushMessage;
import com.alibaba.openatm.callback.ImCallback;
import com.alibaba.openatm.callback.ImPushListener;
import com.alibaba.openatm.model.ImConversation;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.model.ImMessageElement;
import com.alibaba.openatm.model.ImUser;
import com.alibaba.openatm.openim.model.PaasImMessage;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;
import com.alibaba.openatm.util.MessageUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import unnamed.ExecutorRegistry;

public class PresenterPushImpl implements PresenterPush {

    private static final String TAG = "PresenterPush";
    /**
     * Event name passed to trackCustomEvent each time PushCenter reports that an IM notification
     * was displayed.
     */
    private static final String TRACK_SHOW = "2020MC_Push_Show";
    /**
     * Fetched once in the constructor from the application context; cleanNotification and
     * notifyNotification check it for null before use.
     */
    private final NotificationManager mNotificationManager;
    /**
     * Created lazily by getPageTrackInfo and reused for every show event.
     */
    private PageTrackInfo mPageTrackInfo;

    /**
     * Non-null only between onResume registering it and onDestroy unregistering it; onResume
     * replaces it when the account changes.
     */
    private ImPushListener<ImMessage> mImPushListener;
    // The account mImPushListener listens for.
    private String mListenerAliId;
    // Tags of reply notifications posted with a non-empty tag.
    private final Set<String> mReplyNotifyTags = Collections.synchronizedSet(new HashSet<String>());

    public PresenterPushImpl() {
        // Uses the application context, not an activity, so the manager does not hold any page.
        this.mNotificationManager = (NotificationManager) SourcingBase.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Adds the message id, send time in milliseconds and sender aliId to the push extras, with an
     * empty sender when the message has no author. It returns the same object it was given,
     * unchanged when either argument is null, so a null PushMessage passes through as null.
     */
    private PushMessage appendImArgs(PushMessage pushMessage, ImMessage message) {
        if (pushMessage != null && message != null) {
            pushMessage.addImPushExtra("messageId", message.getId());
            pushMessage.addImPushExtra("sendTime", String.valueOf(message.getSendTimeInMillisecond()));
            pushMessage.addImPushExtra("senderId", message.getAuthor() != null ? message.getAuthor().getAliId() : "");
        }
        return pushMessage;
    }

    /**
     * Runs two independent branches for one pushed message: the notification branch, which needs
     * notifications allowed and a mute check, and a preload branch, which does not depend on
     * settings or mute. A null message is ignored silently.
     */
    public void checkAndShowNotification(final ImMessage message, final String selfAliId, final String trackFrom) {
        if (message != null) {
            // Only PaasImMessage instances go on; any other type is counted in a monitor event and
            // dropped before any notification or preload.
            if (!(message instanceof PaasImMessage)) {
                ImUtils.monitorUT("PresenterPushMonitorV56", new TrackMap("case", "NotPaasImMessage"));
                return;
            }

            final boolean selfSend = ImUtils.messageSentByMySelf(message, selfAliId);
            final String cid = message.getConversationId();
            // True only when the push belongs to the chat that is open now; a null conversation id
            // is never treated as current.
            boolean currentChatting = cid != null && cid.equals(ChattingActivityV2.getCurrentChattingCid());
            if (ImLog.debug()) {
                ImLog.dMsg(TAG, "onPush. msgId=" + message.getId() + ",selfSend=" + selfSend + ",currentChatting=" + currentChatting);
            }

            // Recorded for every PaasImMessage, before the displayable check, so it also counts
            // messages that never notify.
            ImUtils.monitorUT("ASCInAppNotificationBucket",
                    new TrackMap("background", ImUtils.foreground() ? "false" : "true")
                            .addMap("inChattingPage", ImNotificationController.stayInNoNotificationPage())
                            .addMap("from", trackFrom)
                            .addMap("msgId", message.getId())
                            .addMap("strategy2", ImNotificationController.getBucketV3()));
            // Messages that MessageUtils cannot display get neither a notification nor a preload.
            if (MessageUtils.isSupportDisplayMessage(message)) {
                final ImUser author = message.getAuthor();
                // Needs a message from someone else, a page that allows notices (see
                // canNotifyInCurrentPage) and the user's IM notification setting switched on.
                if (!selfSend && canNotifyInCurrentPage(currentChatting) && HermesManager.getImSettingsConfig().isImNotifyStatus()) {
                    // Video control messages never produce a notification, though they may still
                    // trigger the preload below.
                    if (!HermesUtils.isVideoControlMsg(message)) {
                        // 非静音会话.
                        ImEngine.withAliId(selfAliId).getImConversationService().isMute(cid, new ImCallback<Boolean>() {
                            @Override
                            public void onSuccess(@Nullable Boolean mute) {
                                if (null != mute) {
                                    // Only an explicit true from the mute query suppresses the
                                    // notice; an unknown mute state (null or error) still
                                    // notifies.
                                    if (!mute) {
                                        // 非静音会话. notification
                                        showNotificationImMessage(message, selfAliId, trackFrom);
                                    } else {
                                        if (ImLog.debug()) {
                                            ImLog.eMsg(TAG, "onPush mute! cId=" + cid);
                                        }
                                    }
                                } else {
                                    // get mute error . notification
                                    showNotificationImMessage(message, selfAliId, trackFrom);
                                }
                            }

                            @Override
                            public void onError(Throwable e, String errorMsg) {
                                // get mute error . notification
                                showNotificationImMessage(message, selfAliId, trackFrom);
                            }
                        });
                    }
                }

                // Preload skips self-sent messages and the chat that is already open, because that
                // page already has its data.
                if (!selfSend && !currentChatting && null != author) {
                    if (ChatPerformanceManager.getInstance().isOpenChatPreLoad()) {
                        final String aliId = author.getAliId();
                        final String loginId = author.getLoginId();
                        // The conversation lookup needs at least one of aliId or loginId; with
                        // both empty nothing is preloaded.
                        if (!TextUtils.isEmpty(aliId) || !TextUtils.isEmpty(loginId)) {
                            // The lookup's result, possibly null, is handed to ParseMessageFlow; a
                            // lookup error leaves the message unparsed with no retry.
                            ImEngine.withAliId(selfAliId).getImConversationService().getConversationById(message.getConversationId(), new ImCallback<ImConversation>() {
                                @Override
                                public void onSuccess(@Nullable ImConversation result) {
                                    new ParseMessageFlow(message, aliId, loginId, true, result).handle(null);
                                }

                                @Override
                                public void onError(Throwable throwable, @Nullable String s) {

                                }
                            }, new TrackFrom("PresenterPushPreLoad"));
                        }
                        // Recommended actions are keyed by aliId only, so a sender known only by
                        // loginId gets the parse preload but not this one.
                        if (!TextUtils.isEmpty(aliId)) {
                            new LoadRecommendActionsFlow(aliId).handle(null);
                        }
                    }
                }
            }
        }
    }

    /**
     * 判断当前是否在当前页面能弹出通知
     */
    private boolean canNotifyInCurrentPage(boolean currentChatting) {
        // Outside pages that block notices it always allows them. Inside such pages it allows them
        // only on the conversation list, or when a different chat is open. Example: chat A is
        // open, a message for chat B gives currentChatting false and a non-empty current cid, so
        // it returns true; a message for chat A returns false.
        if (ImNotificationController.stayInNoNotificationPage()) {
            if (ImNotificationController.stayInConversationPage()) {
                return true;
            }

            if (!TextUtils.isEmpty(ChattingActivityV2.getCurrentChattingCid()) && !currentChatting) {
                return true;
            }

            return false;
        }
        return true;
    }

    /**
     * Cancels the untagged notice with the shared reply id and every tagged reply notice, then
     * forgets the tags. Called from the listener's logout; any exception from the manager is
     * swallowed.
     */
    public void cleanNotification() {
        if (mNotificationManager != null) {
            try {
                // Same id that showReplyNotification gives the builder; this call removes only the
                // copy posted without a tag.
                mNotificationManager.cancel(-1311208932);
                // Iterating a synchronizedSet needs its own lock held by hand, or a concurrent add
                // from the build callback could throw during the loop.
                synchronized (mReplyNotifyTags) {
                    for (String tag : mReplyNotifyTags) {
                        mNotificationManager.cancel(tag, -1311208932);
                    }
                    // Clearing after cancelling keeps a later logout from cancelling tags that
                    // were already removed.
                    mReplyNotifyTags.clear();
                }
            } catch (Exception e) {
                // ignore.
            }
        }
    }

    public void notifyNotification(Notification notification, int id) {
        // A null tag makes the other overload post with the id alone.
        notifyNotification(notification, null, id);
    }

    /**
     * Android keys notifications by the (tag, id) pair, so an empty tag uses the id-only overload.
     * A notice posted with a tag can be cancelled only with that same tag, which is why reply tags
     * are recorded.
     */
    public void notifyNotification(Notification notification, String notifyTag, int id) {
        if (mNotificationManager != null) {
            if (TextUtils.isEmpty(notifyTag)) {
                mNotificationManager.notify(id, notification);
            } else {
                mNotificationManager.notify(notifyTag, id, notification);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters from the account the listener was registered with (mListenerAliId), not the
        // account signed in now, because the two can differ.
        if (null != mImPushListener) {
            ImEngine.withAliId(mListenerAliId).getLoginService().unregisterMessagePushListener(mImPushListener);
            mImPushListener = null;
        }
    }

    @Override
    public void onResume() {
        // At most one listener is registered. Repeated resumes of the same account do nothing; an
        // account that changed (e.g. signed in over the page) gets the listener in place of the old one.
        final String selfAliId = MemberInterface.getInstance().getCurrentAccountAliId();
        if (mImPushListener != null) {
            if (TextUtils.equals(selfAliId, mListenerAliId)) {
                return;
            }
            // The old listener is removed from the previous account before the fields are
            // overwritten, or it would keep firing for that account.
            ImEngine.withAliId(mListenerAliId).getLoginService().unregisterMessagePushListener(mImPushListener);
        }

        // Stored before registering so onDestroy and later resumes unregister from the right
        // account.
        mListenerAliId = selfAliId;
        mImPushListener = new ImPushListener<ImMessage>() {
            @Override
            public void onPush(ImMessage message) {
                // selfAliId is captured when the listener is built, so pushes are always judged
                // against the account that registered it; "normal" is the tracking source.
                checkAndShowNotification(message, selfAliId, "normal");
            }

            @Override
            public void logout() {
                cleanNotification();
            }
        };
        ImEngine.withAliId(selfAliId).getLoginService().registerMessagePushListener(mImPushListener);
    }

    /**
     * 显示reply失败通知
     *
     * @param notifyTag
     * @param id
     * @param name
     * @param aliId
     */
    public void showReplyFailedNotification(String notifyTag, String id, String name, String aliId) {
        // Same notice as the success variant with a different title.
        showReplyNotification(notifyTag, id, name, "Reply Failed!", aliId);
    }

    /**
     * 显示reply成功通知
     *
     * @param notifyTag
     * @param id
     * @param name
     * @param aliId
     */
    public void showReplyNotification(String notifyTag, String id, String name, String aliId) {
        showReplyNotification(notifyTag, id, name, "Reply Success!", aliId);
    }

    /**
     * Builds a notice that opens ActivityImNotification in a new task, with type 2 and the
     * conversation id, name and aliId as extras. It is wrapped in an analytics pending intent,
     * uses the shared reply id on the trade manager channel, and carries the given tag.
     */
    private void showReplyNotification(String notifyTag, String id, String name, String title, String aliId) {
        Intent intent = new Intent();
        intent.setClass(SourcingBase.getInstance().getApplicationContext(), ActivityImNotification.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("key_type", 2);
        intent.putExtra("key_id", id);
        intent.putExtra("key_name", name);
        intent.putExtra("key_aliId", aliId);

        // Derived from the identity hash of the id String object, not its text, so two equal ids
        // held in different objects can yield different track ids.
        String trackId = "atm" + System.identityHashCode(id);
        PendingIntent pendingIntent = PushTrackUtils.buildAnalyticPendingIntent(SourcingBase.getInstance().getApplicationContext(), intent, "atm", trackId);

        final NotificationBuilder builder = new NotificationBuilder<>(SourcingBase.getInstance().getApplicationContext(),
                "Messenger", title)
                .setId(-1311208932)
                .setPendingIntent(pendingIntent)
                .setChannelId("ali_trade_manager")
                .setNotifyTag(notifyTag);

        // The display event is tracked here, before the asynchronous build finishes and whether or
        // not the notice is then posted.
        PushTrackUtils.track(trackId, PushTrackUtils.TRACK_ACTION_DISPLAY, "atm");

        builder.buildAsync(new NotificationBuilder.OnCallNotification() {
            @Override
            public void onCallNotification(Notification notification) {
                // The tag is read back from the builder; a non-empty tag is remembered before
                // posting so cleanNotification can cancel that notice later.
                String tag = builder.getNotifyTag();
                if (!TextUtils.isEmpty(tag)) {
                    mReplyNotifyTags.add(tag);
                }
                notifyNotification(notification, tag, builder.getId());
            }
        });
    }

    /**
     * display im notification
     *
     * @param message
     */
    private void showNotificationImMessage(ImMessage message, String selfAliId, String trackFrom) {
        // A message that PushCenter reports as already shown through Agoo is skipped, so the same
        // message does not notify twice.
        if (PushCenter.getInstance().checkMsgShowedByAgoo(message.getId())) {
            return;
        }
        final Application context = SourcingBase.getInstance().getApplicationContext();
        // InquiryDispatchCard
        CharSequence repliedResult = isInquiryDispatchCard(context, message);
        // A filled inquiry dispatch template takes priority over the message's own content and
        // over business card handling.
        if (!TextUtils.isEmpty(repliedResult)) {
            if (ImLog.debug()) {
                ImLog.dMsg(TAG, "showNotificationImMessage. InquiryDispatchCard");
            }
            displayNotification(context, message, repliedResult.toString(), selfAliId, trackFrom);
            return;
        }
        //1. get push text by message
        String pushContent = message.getMessageElement().content();

        //for business_card, need async get businessCard message if needed.
        if (BusinessCardUtil.isBusinessCard(message) && BusinessCardUtil.getBusinessCardType(message) != 12) {
            // async get business card message.
            displayNotificationByAsyncGetCardContent(context, message, pushContent, selfAliId, trackFrom);
        } else {
            // Plain messages, and business cards of type 12, go straight to display with the
            // element's content.
            displayNotification(context, message, pushContent, selfAliId, trackFrom);
        }
    }

    // return is replied result
    @Nullable
    private CharSequence isInquiryDispatchCard(Context context, ImMessage message) {
        // Returns the filled template text, or null when the message is not a card style, has no
        // content key or params, or its resource string lacks the {{name}} placeholder. Example: a
        // template "{{name}} replied" with params {"0": "X"} gives "X replied"; every {{name}} in
        // it is replaced.
        IcbuMessageExtraInfo extraInfo = message.getMessageElement().getExtraInfo();

        if ((extraInfo != null) && (extraInfo.getBasicMessageInfo().isCardStyle())
                && (!TextUtils.isEmpty(extraInfo.getMessageDisplayInfo().getContentMcmsKey()))
                && (extraInfo.getMessageDisplayInfo().getContentMcmsParams() != null && !extraInfo.getMessageDisplayInfo().getContentMcmsParams().isEmpty())) {
            String repliedFormat = MessageUtils.getResString(context, extraInfo.getMessageDisplayInfo().getContentMcmsKey());
            if (repliedFormat.indexOf("{{name}}") >= 0) {
                return repliedFormat.replace("{{name}}", extraInfo.getMessageDisplayInfo().getContentMcmsParams().get("0"));
            }
        }

        return null;
    }

    private void displayNotificationByAsyncGetCardContent(final Context context, final ImMessage message, final String cardContent, final String selfAliId, final String trackFrom) {
        // On the conversation page the card lookup is skipped and the default localized text is
        // shown instead.
        if (ImNotificationController.stayInConversationPage()) {
            if (ImLog.debug()) {
                ImLog.eMsg(TAG, "showCardNotificationMessage. stayInConversationPage ,self=" + selfAliId);
            }
            displayNotificationDefault(context, message, selfAliId, trackFrom);
            return;
        }
        // Runs the card lookup on the network queue. A non-empty result's tag, when present,
        // replaces trackFrom for tracking; an empty result or an error falls back to the default
        // text, and an error is also counted in a monitor event.
        TaskFactory.<BizCardNotificationContent>forJob(
                () -> BizChat.getInstance().getBusinessCardMessage(selfAliId, cardContent)).success(result -> {
            if (result != null && !TextUtils.isEmpty(result.content)) {
                if (!TextUtils.isEmpty(result.tag)) {
                    displayNotification(context, message, result.content, selfAliId, result.tag);
                } else {
                    displayNotification(context, message, result.content, selfAliId, trackFrom);
                }
                if (ImLog.debug()) {
                    ImLog.eMsg(TAG, "showCardNotificationMessage. pushContent=" + result.content + ",self=" + selfAliId + ",trackTag=" + result.tag);
                }

            } else {
                displayNotificationDefault(context, message, selfAliId, trackFrom);
            }
        }).error(throwable -> {
            if (ImLog.debug()) {
                ImLog.eMsg(TAG, "showCardNotificationMessage. result error. self=" + selfAliId + ",error=" + throwable.getMessage());
            }
            displayNotificationDefault(context, message, selfAliId, trackFrom);
            ImUtils.monitorUT("ImPushGetBusinessCardMessageError", new TrackMap("selfAliId", selfAliId).addMap("msgContent", cardContent).addMap("trackFrom", trackFrom).addMap("error", throwable.getMessage()));
        }).fire(ExecutorRegistry.getNetworkQueue());
    }

    private void displayNotification(final Context context, final ImMessage message, String pushContent, final String selfAliId, final String trackFrom) {
        // Checked again because this may run later than the first check, after the asynchronous
        // card lookup, by which time Agoo may have shown it.
        if (PushCenter.getInstance().checkMsgShowedByAgoo(message.getId())) {
            if (ImLog.debug()) {
                ImLog.eMsg(TAG, "displayNotification ShowedByAgoo. pushContent=" + pushContent + ",self=" + selfAliId);
            }
            return;
        }
        if (ImLog.debug()) {
            ImLog.dMsg(TAG, "displayNotification. pushContent=" + pushContent + ",self=" + selfAliId);
        }
        // Video messages and cards of type 12 may have their text rewritten by A/B bucket; the
        // bucket name is kept for tracking.
        boolean needOptContent = shouldOptPushContent(message);
        String tempDpBucket = null;
        if (needOptContent) {
            Pair<String, String> pair = getVideoOrFilePushOptContent(message, pushContent);
            pushContent = pair.first;
            tempDpBucket = pair.second;
        }
        // Final copy so the callback can capture it; it stays null when no rewrite was needed.
        final String dpBucket = tempDpBucket;
        ImNotificationDisplayer.buildPushMessage(message, selfAliId, pushContent, null, new ImCallback<PushMessage>() {
            @Override
            public void onSuccess(@Nullable PushMessage result) {
                PushMessage pushMessage = appendImArgs(result, message);
                // The in-app channel is used only while the app is in the foreground and in-app
                // notices are triggered; otherwise the regular channel is used.
                String channelId = SysUtil.isForeground() && InAppNotificationManager.getInstance().useInAppNotificationWithTrigger() ? "ali_trade_manager_in_app" : "ali_trade_manager";
                // The show event is tracked only when PushCenter reports the notice as displayed;
                // a build error in onError shows nothing.
                if (PushCenter.getInstance().displayNotification(context, pushMessage, channelId)) {
                    trackMCPushMessageShow(message, selfAliId, trackFrom, dpBucket);
                }
            }

            @Override
            public void onError(Throwable e, String messageContent) {
                //do nothing
            }
        });
    }

    /**
     * Falls back to a generic localized text when the specific card text cannot be used or
     * fetched.
     */
    private void displayNotificationDefault(final Context context, final ImMessage message, String selfAliId, String trackFrom) {
        String pushContent = context.getResources().getString(R.string.im_notification_display_content_default);
        displayNotification(context, message, pushContent, selfAliId, trackFrom);
    }

    private void trackMCPushMessageShow(ImMessage message, String selfAliId, String tempFrom, String dpBucket) {
        // sendTime and showTime together give the delay from sending to showing; senderAliId is
        // empty when the message has no author.
        TrackMap trackMap = new TrackMap("messageId", message.getId())
                .addMap("sendTime", message.getSendTimeInMillisecond())
                .addMap("showTime", System.currentTimeMillis())
                .addMap("bizType", "single")
                .addMap("senderAliId", message.getAuthor() != null ? message.getAuthor().getAliId() : "")
                .addMap("receiverAliId", selfAliId)
                .addMap("from", tempFrom)
                .addMap("ifInnerPush", "1")//此为自定义，表示端内推送
                .addMap("isInApp", InAppNotificationManager.getInstance().useInAppNotification())
                .addMap("dpBucket", dpBucket)
                .addMap("isInOnlineABBucket", String.valueOf(ImNotificationDisplayer.isInOnlinePushDPBucket()));
        BusinessTrackInterface.getInstance().trackCustomEvent(getPageTrackInfo(), TRACK_SHOW, "600", trackMap);
    }

    public static boolean shouldOptPushContent(ImMessage message) {
        // True for video elements and for elements whose card type is 12; these are the two cases
        // handled in getVideoOrFilePushOptContent.
        return message.getMessageElement().getType() == ImMessageElement.MessageType._TYPE_VIDEO || message.getMessageElement().getCardType() == 12;
    }

    @NonNull
    public static Pair<String, String> getVideoOrFilePushOptContent(ImMessage message, String content) {
        boolean isVideoMsg = message.getMessageElement().getType() == ImMessageElement.MessageType._TYPE_VIDEO;
        String abKey = isVideoMsg ? "buyer_chat_push_video_content_opt" : "test_chat_push_business_card_inquiry_new_style";
        String ab = ABTestInterface.getInstance().getBucket(abKey);
        Context context = SourcingBase.getInstance().getApplicationContext();
        if ("newStyle".equals(ab)) {
            if (isVideoMsg) {
                content = context.getString(R.string.messenger_chatlist_video_new);
            } else {
                content = formatFileContent(context, message, R.string.messenger_chatlist_file_new);
            }
        } else if ("newStyle1".equals(ab)) {
            if (isVideoMsg) {
                content = context.getString(R.string.messenger_chatlist_video_new1);
            } else {
                content = formatFileContent(context, message, R.string.messenger_chatlist_file_new1);
            }
        } else if ("newStyle2".equals(ab)) {
            if (isVideoMsg) {
                content = context.getString(R.string.messenger_chatlist_video_new2);
            } else {
                content = formatFileContent(context, message, R.string.messenger_chatlist_file_new2);
            }
        }
        return new Pair<>(content, ab);
    }

    /**
     * Fills {{0}} with the "name" field of the message's original "params" JSON. When params is
     * missing, not a JSONObject, or has no name, the placeholder becomes empty text. Example:
     * "Sent {{0}}" with name "a.pdf" gives "Sent a.pdf"; a resource without the placeholder is
     * returned as is.
     */
    public static String formatFileContent(Context context, ImMessage message, @StringRes int resId) {
        String content = context.getString(resId);
        if (content.contains("{{0}}")) {
            Object paramsObj;
            String param = null;
            Map<String, Object> originData = message.getOriginalData();
            if (originData != null && (paramsObj = originData.get("params")) instanceof JSONObject) {
                JSONObject paramsJson = (JSONObject) paramsObj;
                param = paramsJson.getString("name");
            }
            content = content.replace("{{0}}", param == null ? "" : param);
        }

        return content;
    }

    private PageTrackInfo getPageTrackInfo() {
        // Built on first use with page name "push" and Behavix disabled, then reused for all later
        // show events.
        if (mPageTrackInfo == null) {
            mPageTrackInfo = new PageTrackInfo("push");
            mPageTrackInfo.setEnableBehavix(false);
        }
        return mPageTrackInfo;
    }
}
