/*
 * Presents one chat conversation. It uses the IM engine services of the signed-in account to find
 * the conversation, load its messages, convert them into chat items and hand them to a ChatViewer
 * on the main thread. The constructor registers push, user-state, input-status and message-change
 * listeners, and onDestroy removes each of them, so the two calls must pair up. Context, viewer
 * and forwarder are held weakly, so every callback re-reads them and stops when they are gone.
 * Shared mutable state covers the paging anchor, the chat token, a ten-second smart-question timer
 * and a thirty-day throttle for rate-supplier cards that is kept in SharedPreferences.
 */
package com.alibaba.hermes.im.presenter;

import android.alibaba.member.base.MemberInterface;
import android.alibaba.member.sdk.pojo.AccountInfo;
import android.alibaba.support.base.activity.ParentBaseActivity;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackFrom;
import android.alibaba.track.base.model.TrackMap;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.nirvana.core.async.TaskFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.fragment.app.Fragment;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.hermes.im.businesssupport.ChatLifecycleEventManager;
import com.alibaba.hermes.im.control.reply.ReplyUtils;
import com.alibaba.hermes.im.model.ChattingMultiItem;
import com.alibaba.hermes.im.model.impl.ContactsChattingItem;
import com.alibaba.hermes.im.model.impl.TextChattingItem;
import com.alibaba.hermes.im.model.impl.dynamic.DynamicCardDefaultChatItem;
import com.alibaba.hermes.im.model.impl.dynamic.DynamicCardSystemChatItem;
import com.alibaba.hermes.im.presenter.http.BizMtopMsgApi;
import com.alibaba.hermes.im.sdk.biz.BizChat;
import com.alibaba.hermes.im.util.AliIdToLoginIdUtil;
import com.alibaba.hermes.im.util.ChatTokenUtils;
import com.alibaba.hermes.im.util.ChattingPerformanceTrack;
import com.alibaba.hermes.im.util.HermesBizUtil;
import com.alibaba.hermes.im.util.LoginIdToAliIdUtil;
import com.alibaba.im.common.ImEngine;
import com.alibaba.im.common.api.pojo.ApiTokenParam;
import com.alibaba.im.common.contact.ImContactService;
import com.alibaba.im.common.conversation.ImConversationService;
import com.alibaba.im.common.message.ForwardMessage;
import com.alibaba.im.common.message.ImMessageService;
import com.alibaba.im.common.message.MediaAsset;
import com.alibaba.im.common.message.MessageChangeListener;
import com.alibaba.im.common.model.im.ChatSearchArgs;
import com.alibaba.im.common.model.im.IcbuMessageExtraInfo;
import com.alibaba.im.common.model.track.ImFullTrack;
import com.alibaba.im.common.presenter.Forward;
import com.alibaba.im.common.utils.HermesAtmUtils;
import com.alibaba.im.common.utils.HermesUtils;
import com.alibaba.im.common.utils.ImTracker;
import com.alibaba.intl.android.graphics.countdown.CustomCountDownTimer;
import com.alibaba.intl.android.network.util.JsonMapper;
import com.alibaba.newcontact.sdk.biz.BizNewContact;
import com.alibaba.newcontact.sdk.pojo.NContactItemPojo;
import com.alibaba.openatm.callback.ImCallback;
import com.alibaba.openatm.callback.ImInputStatusChangedListener;
import com.alibaba.openatm.callback.ImPushListener;
import com.alibaba.openatm.callback.ImUserStateChangedListener;
import com.alibaba.openatm.model.ImChannelTrackModel;
import com.alibaba.openatm.model.ImConversation;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.model.ImMessageElement;
import com.alibaba.openatm.model.ImTarget;
import com.alibaba.openatm.model.ImUser;
import com.alibaba.openatm.model.MessageAnchor;
import com.alibaba.openatm.openim.model.InputContent;
import com.alibaba.openatm.openim.model.PaasImMessage;
import com.alibaba.openatm.openim.model.WxImContact;
import com.alibaba.openatm.util.ImAbUtils;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;
import com.alibaba.openatm.util.LocalSystemAction;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.InquiryService;
import unnamed.ConnectivityUtils;
import unnamed.PreferenceHelper;
import unnamed.RatePrompt;
import unnamed.ToastHelper;

/**
 * 会话页面
 */
public class PresenterChatImpl implements PresenterChat, ImUserStateChangedListener, ImPushListener<ImMessage>, MessageChangeListener {
    /**
     * Used as the log tag, and as the TrackFrom source for local sends and for new-message loads.
     */
    private static final String TAG = "PresenterChat";
    /**
     * Key for every load, listener registration and display call; the conversation-scoped
     * listeners are registered and removed with this id.
     */
    final String mConversationId;
    private final String mSelfAliId;
    private final String mSelfLoginId;
    /**
     * May be null or lack an ali id; getTargetAliId then falls back to the login-id cache, but
     * some calls below use this raw field directly.
     */
    @Nullable
    private final String mTargetAliId;
    /**
     * May be null; getTargetLoginId then resolves it from the ali-id memory cache.
     */
    @Nullable
    private final String mTargetLoginId;
    private final String mProductId;

    /**
     * Paging counter created lazily at 0. It is raised before each loadMore/loadNew request and
     * lowered again when the request fails, so null or an index of 0 or less means no page has
     * succeeded yet.
     */
    private MessageAnchor mMessageAnchor;
    private final ImContactService mContactsService;
    private final ImMessageService mMessageService;
    /**
     * Weak references keep the presenter from holding the screen alive; each access goes through a
     * getter that may return null.
     */
    private WeakReference<ChatViewer> mChatViewerRef;
    private WeakReference<Forward> mForwardRef;
    private WeakReference<Context> mContextRef;
    /**
     * Static and public, so it is shared by every presenter instance; ids of arriving messages
     * whose display info asks for a delayed show are added to it in onArriveMessage.
     */
    public static Set<String> mRobotLoadingMessageIdSet = new HashSet<>();
    /**
     * Starts as the constructor argument; updateChatToken replaces it only with a non-empty token
     * read from the conversation.
     */
    private String mChatToken;
    /**
     * Only stored and returned through its setter and getter in this class.
     */
    private long mLatestSellerSendTime = 0;
    /**
     * Wall-clock time of the last block-tip attempt, used for the 500 ms debounce in
     * toggleBlockSystemTip; 0 means none yet.
     */
    private long mLastSendTime;
    private int mChatType = 0;

    /**
     * Main-looper handler; worker-thread results are posted here before they touch the viewer.
     */
    final Handler mUiHandler = new Handler(Looper.getMainLooper());
    /**
     * Ten-second smart-question countdown; null whenever no countdown is armed or after it has
     * been released.
     */
    private CustomCountDownTimer mCountDownTimer;
    private UploadStateChangeHandler mUploadStateChangeHandler;
    /**
     * Three states: null means not yet read from preferences, while true or false is the cached
     * result of the thirty-day check.
     */
    private Boolean mHasSentRateSupplierCardRecently;

    /**
     * Preference keys: a sent flag and the send timestamp, read together by
     * getHasSentRateSupplierCardRecently.
     */
    private static final String RATE_SUPPLIER_CARD_SENT = "rate_supplier_card_sent";
    private static final String RATE_SUPPLIER_CARD_SENT_TIME = "rate_supplier_card_sent_time";

    /**
     * Stores the ids and weak references, resolves the message and contact services for the self
     * account, and shows the target profile. If targetUser is null it is looked up by ali id
     * first. It then registers four listeners and creates the upload handler. Every registration
     * here has a matching removal in onDestroy.
     */
    public PresenterChatImpl(final Context context, final ChatViewer view, Forward forwarder,
                             String selfLoginId,final String selfAliId, final String conversationId, ImUser targetUser,
                             final String targetAliId, @Nullable String targetLoginId, String chatToken, String productId) {
        this.mContextRef = new WeakReference<Context>(context);
        this.mChatViewerRef = new WeakReference<ChatViewer>(view);
        this.mForwardRef = new WeakReference<>(forwarder);
        this.mSelfLoginId = selfLoginId;
        this.mSelfAliId = selfAliId;
        this.mConversationId = conversationId;
        this.mTargetAliId = targetAliId;
        this.mTargetLoginId = targetLoginId;
        this.mChatToken = chatToken;
        this.mProductId = productId;

        // 注册操作
        ImEngine imEngine = ImEngine.withAliId(selfAliId);
        // Services are fetched once from the self account's engine; later calls look the engine up
        // again with ImEngine.withAliId(mSelfAliId).
        mMessageService = imEngine.getImMessageService();
        mContactsService = imEngine.getImContactService();
        // Fallback lookup, so the viewer still receives a profile when the caller passes no user.
        if (targetUser == null) {
            targetUser =  imEngine.getImContactService().getUser(targetAliId);
        }
        if (view != null) {
            view.updateTargetProfile(targetUser);
        }
        // From here on the presenter receives pushes and state changes until onDestroy unregisters
        // it.
        imEngine.getLoginService().registerMessagePushListener(PresenterChatImpl.this);
        mContactsService.addUserStateChangedListener(PresenterChatImpl.this);
        // mImInputStatusChangedListener is a field initializer, and those run before the
        // constructor body, so it is already non-null at this point.
        imEngine.getImConversationService().addInputStatusChangeListener(mConversationId, mImInputStatusChangedListener);
        imEngine.getImMessageService().addMessageChangedListener(conversationId, PresenterChatImpl.this);

        // 上传状态变化处理注册
        mUploadStateChangeHandler = new UploadStateChangeHandler(context, conversationId);
        // onCreate must run before observers are added; after onDestroy the handler is set to null
        // and observer calls become no-ops.
        mUploadStateChangeHandler.onCreate();
    }

    /**
     * Fills in missing login ids on PaaS messages whose author is a WxImContact with an empty
     * login id: the self login id when the author ali id matches self, the target login id when it
     * matches the target. Any other author is reported as a trace error. The loop walks a shallow
     * copy, so the author objects it changes are the same ones held by the caller's list.
     */
    private void completeLoginId(List<ImMessage> messages, TrackFrom trackFrom) {
        if (messages != null  && !messages.isEmpty()) {
            for (ImMessage message : new ArrayList<>(messages)) {
                if (message instanceof PaasImMessage) {
                    if (message.getAuthor() instanceof WxImContact
                            && TextUtils.isEmpty(message.getAuthor().getLoginId())) {
                        if (TextUtils.equals(message.getAuthor().getAliId(), this.mSelfAliId)) {
                            // 补充loginId操作
                            if (message.getAuthor() instanceof WxImContact) {
                                ((WxImContact) message.getAuthor()).setLoginId(mSelfLoginId);
                            }
                        } else if (TextUtils.equals(message.getAuthor().getAliId(), this.mTargetAliId)) {
                            // 补充loginId操作
                            if (message.getAuthor() instanceof WxImContact) {
                                ((WxImContact) message.getAuthor()).setLoginId(mTargetLoginId);
                            }
                        } else {
                            // The author is neither side of this chat; all three ids go into the
                            // error report so the mismatch can be traced.
                            TrackMap trackMap =
                                    new TrackMap("authorAliId", message.getAuthor().getAliId())
                                            .addMap("selfAliId", mSelfAliId)
                                            .addMap("targetAliId", mTargetAliId);
                            ImFullTrack imFullTrackTmp = getTraceItem("convertMessages");
                            if (trackFrom != null) {
                                trackFrom.setImFullTrack(imFullTrackTmp);
                            }
                            ImTracker.trackUTFullTraceError("completeLoginIdFail", "completeLoginId", trackFrom, -1, "completeLoginIdFail", trackMap);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the conversion of all messages currently loaded for this conversation as a background
     * job, and hands the item list to the callback's onSuccess when the job succeeds.
     */
    private void asyncConvertMessagesToItems(final ImCallback<ArrayList<ChattingMultiItem<ImMessage>>> callback) {
        TaskFactory.forJob(() -> convertMessagesToChatItems(
                ImEngine.withAliId(mSelfAliId).getImMessageService().getAllLoadMessages(mConversationId)
        )).success(result -> {
            if (callback != null) {
                callback.onSuccess(result);
            }
        }).fire();
    }

    /**
     * Deletes rate-supplier card messages that are at least 24 hours old, unless the AB value is
     * empty, "base" or "new_card_with_old_scene". For example, a card sent 25 hours ago is
     * 90,000,000 ms old, which is not under 86,400,000, so it is queued for deletion.
     */
    private void checkRateSupplierCardMessageTime(List<ImMessage> msgList) {
        if(msgList == null || msgList.isEmpty()){
            return;
        }

        final String rateSupplierCard = ImAbUtils.getRateSupplierCard();
        if (TextUtils.isEmpty(rateSupplierCard) || "base".equals(rateSupplierCard) || "new_card_with_old_scene".equals(rateSupplierCard)) {
            return;
        }

        final ArrayList<ImMessage> blockMessages = new ArrayList<>();
        // Walks a copy, so deleting messages later cannot change the list while it is being
        // scanned.
        List<ImMessage> copyMsgList = new ArrayList<>(msgList);
        for (ImMessage message : copyMsgList) {
            if (!HermesUtils.isRateSupplierCardMessage(message)) {
                continue;
            }
            // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; newer cards are kept.
            if (System.currentTimeMillis() - message.getSendTimeInMillisecond() < 1000 * 60 * 60 * 24) {
                continue;
            }
            blockMessages.add(message);
        }

        if (blockMessages.size() > 0) {
            // Deletions are posted to the main thread, because this method is reached from
            // conversion code that can run on a worker thread.
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (ImMessage imMessage : blockMessages) {
                        ImEngine.withAliId(mSelfAliId).getImMessageService().deleteMessage(imMessage, null);
                    }
                }
            });
        }
    }

    /**
     * 将IM消息加载到界面
     */
    private void displayChatItems(final TrackFrom trackFrom) {
        // Re-converts every loaded message and replaces the viewer content, with loadNew and
        // byLoadMore both false. Used after an edit and after a recall push. The error path would
        // show an empty list instead.
        asyncConvertMessagesToItems(new ImCallback<ArrayList<ChattingMultiItem<ImMessage>>>() {
            @Override
            public void onSuccess(ArrayList<ChattingMultiItem<ImMessage>> chatItemList) {
                if (isContextDestroyed()) {
                    return;
                }
                ChatViewer viewer = getChatViewer();
                if (viewer != null) {
                    viewer.showChatItems(chatItemList, false, false, trackFrom);
                }
            }

            @Override
            public void onError(Throwable throwable, String msg) {
                if (isContextDestroyed()) {
                    return;
                }
                ChatViewer viewer = getChatViewer();
                if (viewer != null) {
                    viewer.showChatItems(new ArrayList<ChattingMultiItem<ImMessage>>(), false, false, trackFrom);
                }
            }
        });
    }

    /**
     * Convenience overload for callers that are not paging backwards.
     */
    private void displayItems(List<ImMessage> messages, boolean loadNew, TrackFrom trackFrom) {
        displayItems(messages, loadNew, trackFrom, false);
    }

    /**
     * Central display path. It drops the update and reports it when the context is gone, and
     * records the message count. On the main thread it converts and shows at once. On a worker
     * thread it converts right there and posts only the viewer call to the main handler, so heavy
     * conversion stays off the UI thread.
     */
    private void displayItems(final List<ImMessage> messages, final boolean loadNew, final TrackFrom trackFrom, final boolean byLoadMore) {
        if (isContextDestroyed() || getContext() == null) {
            TrackMap trackMap = new TrackMap("cId", getConversationId())
                    .addMap("selfId", getSelfAliId())
                    .addMap(trackFrom);
            ImUtils.monitorUT("ChatDisplayItemsContextDestroyed", trackMap);
            return;
        }
        // 记录message数量
        ChattingPerformanceTrack trackItem = ChattingPerformanceTrack.getInstance();
        // The performance track counts null as 0, while the log below prints -1 for null so an
        // absent list can be told apart from an empty one.
        trackItem.setMsgCount(messages == null ? 0 : messages.size());
        if (trackFrom != null) {
            trackFrom.addNode("displayItems");
            ImFullTrack imFullTrackTmp = getTraceItem("convertMessages");
            trackFrom.setImFullTrack(imFullTrackTmp);
        }
        final boolean mainLooper = Looper.myLooper() == Looper.getMainLooper();
        tlogMsg("displayItems. messages=" + (messages == null ? -1 : messages.size()) + ",mainLooper=" + mainLooper + ",loadNew=" + loadNew, trackFrom);

        if (mainLooper) {
            // 在界面线程直接转换item并显示
            displayItemsWithMain(messages, loadNew, trackFrom, byLoadMore);
            return;
        }
        // 在工作线程转换item，再在main looper显示
        completeLoginId(messages, trackFrom);
        final ArrayList<ChattingMultiItem<ImMessage>> chatItems = convertMessagesToChatItems(messages);
        // elapsedRealtime is monotonic, so the wait measured below is not affected by wall-clock
        // changes.
        final long postTime = SystemClock.elapsedRealtime();
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                long beginRunTime = SystemClock.elapsedRealtime();
                ChatViewer viewer = getChatViewer();
                if (viewer != null) {
                    viewer.showChatItems(chatItems, loadNew, byLoadMore, trackFrom);
                } else {
                    TrackMap trackMap = new TrackMap("cId", getConversationId())
                            .addMap("selfId", getSelfAliId())
                            .addMap("byLoadMore", byLoadMore)
                            .addMap(trackFrom);
                    ImUtils.monitorUT("ChatDisplayItemsChatViewerNull", trackMap);
                }
                // Time the runnable waited in the main queue. For example, posted at 5,000 and run
                // at 6,200 gives 1,200 ms, which is over 1,000 and gets reported.
                long waitCost = (beginRunTime - postTime);
                if (waitCost > 1000) {
                    TrackMap trackMap = new TrackMap("cId", getConversationId())
                            .addMap("scheduleCost", waitCost)
                            .addMap("byLoadMore", byLoadMore)
                            .addMap(trackFrom);
                    ImUtils.monitorUT("ChatDisplayItemsScheduleWait", trackMap);
                    tlogMsg("displayItems ScheduleWait. messages=" + (messages == null ? -1 : messages.size()) + ",byLoadMore=" + byLoadMore, trackFrom);
                }
            }
        });
    }

    /**
     * Same work as the worker path, but done inline because the caller is already on the main
     * thread.
     */
    private void displayItemsWithMain(final List<ImMessage> messages, final boolean loadNew, TrackFrom trackFrom, final boolean byLoadMore) {
        completeLoginId(messages, trackFrom);
        ArrayList<ChattingMultiItem<ImMessage>> chatItems = convertMessagesToChatItems(messages);
        final ChatViewer viewer = getChatViewer();
        if (viewer != null) {
            viewer.showChatItems(chatItems, loadNew, byLoadMore, trackFrom);
        }
    }

    @NonNull
    private ArrayList<ChattingMultiItem<ImMessage>> convertMessagesToChatItems(List<ImMessage> messages) {
        if (messages == null || messages.isEmpty()) {
            return new ArrayList<>();
        }
        int beforeSize = messages.size();
        int afterSize = messages.size();
        if (beforeSize != afterSize) {
            ImUtils.monitorUT("ai_summary_filter_messages", new TrackMap("targetAliId", getTargetAliId())
                    .addMap("conversationId", getConversationId())
                    .addMap("beforeSize", beforeSize)
                    .addMap("afterSize", afterSize));
        }
        if (messages.isEmpty()) {
            return new ArrayList<>();
        }
        final long convertBeginTime = SystemClock.elapsedRealtime();
        // 处理屏蔽的各种场景
        toggleBlockSystemTip(messages);

        // 删除过期的评价供应商卡片消息
        checkRateSupplierCardMessageTime(messages);


        // Placeholder result that is used only when no viewer is attached; the viewer's own list
        // replaces it otherwise.
        ArrayList<ChattingMultiItem<ImMessage>> convertedMessages = new ArrayList<>(messages.size() + 1);
        ChatViewer viewer = getChatViewer();
        if (viewer != null) {
            convertedMessages = viewer.convertMessage(messages, mSelfAliId);
        }
        ChattingPerformanceTrack.getInstance().setMsgConvertConsume(SystemClock.elapsedRealtime() - convertBeginTime);
        return convertedMessages;
    }

    /**
     * 根据屏蔽状态插入或删除屏蔽提示消息
     */
    private void toggleBlockSystemTip(List<ImMessage> messages) {
        if (messages == null || messages.isEmpty()) {
            return;
        }
        final List<ImMessage> blockTipMessages = new ArrayList<>();
        final List<ImMessage> copyMessages = new ArrayList<>(messages);
        for (ImMessage message : copyMessages) {
            if (message != null && message.getMessageElement() != null
                    && message.getMessageElement().getType() == ImMessageElement.MessageType._TYPE_SYSTEM_ACTION
                    && LocalSystemAction.getType(message.getMessageElement().content()).equals("[block_message]")) {
                blockTipMessages.add(message);
            }
        }
        mContactsService.isBlock(mTargetAliId, (isBlocked, throwable) -> {
            if (isBlocked != null && isBlocked) {
                if (blockTipMessages.size() == 0) {
                    long lastSendTime = mLastSendTime;
                    // For example, a second call 300 ms after the first is skipped. mLastSendTime
                    // is still updated below, so calls arriving less than 500 ms apart keep
                    // pushing the next send back.
                    if (lastSendTime == 0L || System.currentTimeMillis() - lastSendTime > 500L) {
                        // The list is known to be non-empty from the early return, so the last
                        // message's conversation id is available; getBlockMessage reuses one
                        // cached message object.
                        sendMessage(getBlockMessage(copyMessages.get(copyMessages.size() - 1).getConversationId(), "1"),
                                null, new TrackFrom("toggleBlockSystemTip"));
                    }
                    mLastSendTime = System.currentTimeMillis();
                }
            } else if (blockTipMessages.size() > 0) {
                for (ImMessage blockTipMessage : blockTipMessages) {
                    ImEngine.withAliId(mSelfAliId).getImMessageService().deleteMessage(blockTipMessage, null);
                }
            }
        });
    }

    @VisibleForTesting
    public void trackChatLoadMsgsCIdError(String cId, TrackFrom trackFrom) {
        ImFullTrack imFullTrackTmp = ChattingPerformanceTrack.getInstance().getMsgLoadTrack();
        if (trackFrom != null) {
            trackFrom.setImFullTrack(imFullTrackTmp);
        }
        String tLogMsg = "LoadMessageNotPaasConv. cId=" + cId + ",selfId=" + getSelfAliId() + ",targetId=" + getTargetAliId() + "," + imFullTrackTmp.tLogTrackInfo();
        ImLog.tlogMsg(TAG, tLogMsg);

        ImChannelTrackModel convModel = new ImChannelTrackModel("LoadMessageNotPaasConv", tLogMsg, trackFrom);
        ImTracker.trackImBizError(convModel);
        if (ImLog.debug()) {
            ToastHelper.showToast(SourcingBase.getInstance().getApplicationContext(),
                    "cId 不合法. cId=" + cId);
        }
    }

    @Override
    public String getSelfLoginId() {
        return this.mSelfLoginId;
    }

    @Override
    public String getSelfAliId() {
        return this.mSelfAliId;
    }

    @Override
    @Nullable
    public String getTargetLoginId() {
        // Prefers the stored login id when ImUtils accepts it; otherwise it maps the target ali id
        // through the in-memory cache, which can yield null.
        return ImUtils.hasLoginId(mTargetLoginId) ? mTargetLoginId : AliIdToLoginIdUtil.getLoginIdByAliIdFromMemCache(mTargetAliId);
    }

    @Override
    @Nullable
    public String getTargetAliId() {
        // Mirror of getTargetLoginId: the stored ali id when valid, otherwise a cache lookup from
        // the login id.
        return ImUtils.hasAliId(mTargetAliId) ? mTargetAliId : LoginIdToAliIdUtil.getAliIdByLoginIdFromMemCache(mTargetLoginId);
    }

    @Override
    public String getConversationId() {
        return this.mConversationId;
    }

    @Override
    @NonNull
    public ImTarget getImTarget() {
        // Built fresh on each call from the resolved ids, so it always carries the current chat
        // token.
        ImTarget imTarget = ImTarget.create(mSelfAliId, getTargetAliId(), mConversationId, mChatToken);
        imTarget.setSelfLoginId(mSelfLoginId).setTargetLoginId(getTargetLoginId());
        return imTarget;
    }

    @Override
    public long getLatestSellerSendTime() {
        return mLatestSellerSendTime;
    }

    @Override
    public String getProductId() {
        return mProductId;
    }

    @Override
    public void setLatestSellerSendTime(long timeStamp) {
        mLatestSellerSendTime = timeStamp;
    }

    @Override
    public int getPageIndex() {
        // No anchor yet means page 0.
        if (mMessageAnchor == null) {
            return 0;
        }
        return mMessageAnchor.getIndex();
    }

    @Override
    public String getChatToken() {
        return mChatToken;
    }

    @Override
    public int getChatType() {
        return mChatType;
    }

    @Override
    public void setChatType(int chatType) {
        mChatType = chatType;
    }

    @Override
    public Uri getChatUri() {
        ChatViewer viewer = getChatViewer();
        if (viewer != null) {
            return viewer.getChatUri();
        }

        return null;
    }

    @Override
    public Fragment getFragment() {
        // Returns null when the viewer reference has been cleared.
        return mChatViewerRef.get() != null ? mChatViewerRef.get().getFragment() : null;
    }

    /**
     * Creates the anchor at 0 when needed and then adds one, so the first call yields index 1.
     */
    private MessageAnchor getMessageAnchorAndIncrease(){
        if (mMessageAnchor == null) {
            mMessageAnchor = new MessageAnchor(0);
        }
        mMessageAnchor.setIndex(mMessageAnchor.getIndex() + 1);
        return mMessageAnchor;
    }

    /**
     * Also creates the anchor when needed; on a fresh anchor the index becomes -1, which
     * firstPageLoad still treats as the first page.
     */
    private MessageAnchor getMessageAnchorAndDecrease(){
        if (mMessageAnchor == null) {
            mMessageAnchor = new MessageAnchor(0);
        }
        mMessageAnchor.setIndex(mMessageAnchor.getIndex() - 1);
        return mMessageAnchor;
    }

    @Nullable
    private ChatViewer getChatViewer() {
        return mChatViewerRef.get();
    }

    @Nullable
    private Context getContext() {
        return mContextRef.get();
    }

    @Nullable
    private Forward getForward() {
        return mForwardRef.get();
    }

    /**
     * True when the reference or the context is gone, or when a ParentBaseActivity reports itself
     * destroyed; any other live Context counts as not destroyed.
     */
    public boolean isContextDestroyed() {
        if (mContextRef == null) {
            return true;
        }
        Context context = mContextRef.get();
        if (context == null) {
            return true;
        }
        if (context instanceof ParentBaseActivity) {
            return ((ParentBaseActivity) context).isDestroyed();
        }

        return false;
    }

    private ImFullTrack getTraceItem(String traceId) {
        return ChattingPerformanceTrack.getInstance().getTraceItem(traceId);
    }

    /*前台接口操作列表*********************************************************************/
    @Override
    public boolean sendMessage(final ImMessage message, final ImCallback callback, TrackFrom trackFrom) {
        // Runs before the network check, so even a rejected send pushes the countdown deadline
        // back.
        restartSmartQuestionCountDownIfNeeded();
        if (ConnectivityUtils.isNetworkUnavailable(getContext())) {
            return false;
        }
        // Callers may pass null; a default source is created so the send trace always has an
        // origin.
        if (trackFrom == null) {
            trackFrom = new TrackFrom("PresenterChatSendMessage");
        }
        trackFrom.setImFullTrack(ChattingPerformanceTrack.getInstance().getSendMsgTrack());

        // 本地消息处理
        if (message != null && message.isLocalMsg()) {
            sendLocalMessage(message, callback, trackFrom);
            return true;
        }

        Context context = getContext();
        if (context != null) {
            RatePrompt.setChat(context, true);
        }

        // 正常消息发送
        mMessageService.sendMessage(message, new ImCallback() {
            @Override
            public void onSuccess(Object data) {
                // The status is set before the destroyed check, so the message object reflects the
                // result even when no screen is left to update.
                message.setSendStatus(ImMessage.SendStatus._SEND_SUCCESS);
                if (isContextDestroyed()) {
                    return;
                }
                ChatViewer chatViewer = getChatViewer();
                if (chatViewer != null) {
                    chatViewer.updateMessage(message);
                }
                if (callback != null) {
                    callback.onSuccess(data);
                }
            }

            @Override
            public void onError(Throwable throwable, String msg) {
                message.setSendStatus(ImMessage.SendStatus._SEND_FAILED);
                if (isContextDestroyed()) {
                    return;
                }
                ChatViewer chatViewer = getChatViewer();
                if (chatViewer != null) {
                    chatViewer.updateMessage(message);
                }
                if (callback != null) {
                    callback.onError(throwable, msg);
                }
            }
        }, trackFrom);
        return true;
    }

    @Override
    public void sendLocalMessage(final ImMessage message, final ImCallback callback, TrackFrom trackFrom) {
        mMessageService.sendLocalMessage(message, new ImCallback() {
            @Override
            public void onSuccess(Object data) {
                message.setSendStatus(ImMessage.SendStatus._SEND_SUCCESS);
                ChatViewer chatViewer = getChatViewer();
                if (chatViewer != null) {
                    chatViewer.updateMessage(message);
                }
                if (callback != null) {
                    callback.onSuccess(data);
                }
            }

            @Override
            public void onError(Throwable throwable, String msg) {
                message.setSendStatus(ImMessage.SendStatus._SEND_FAILED);
                ChatViewer chatViewer = getChatViewer();
                if (chatViewer != null) {
                    chatViewer.updateMessage(message);
                }
                if (callback != null) {
                    callback.onError(throwable, msg);
                }
            }
        }, new TrackFrom(TAG));
    }

    @Override
    public void loadMessage(@Nullable ChatSearchArgs searchArgs, @Nullable TrackFrom trackFrom) {
        // 采集：会话成功加载时间，等于查询到会话及以后
        ChattingPerformanceTrack.getInstance().setStartLoadConvTime(SystemClock.elapsedRealtime());
        loadMessagesDependOnConvModel(searchArgs, trackFrom);

        if (!HermesBizUtil.checkChatLoadMsgsCIdValid(mConversationId, mSelfAliId, getTargetAliId())) {
            trackChatLoadMsgsCIdError(mConversationId, trackFrom);
        }
    }

    /**
     * An empty token leaves the current one in place, so the constructor token survives a
     * conversation that carries none.
     */
    private void updateChatToken(@Nullable ImConversation imConversation) {
        String chatToken = ChatTokenUtils.getChatTokenByConversation(imConversation);
        if (!TextUtils.isEmpty(chatToken)) {
            mChatToken = chatToken;
        }
    }

    /**
     * Result codes used below: 2 found in the local cache, 1 fetched successfully, -1 fetch
     * failed.
     */
    private void setEndLoadConv(int mLoadConvResult) {
        ChattingPerformanceTrack.getInstance().setEndLoadConvTime(SystemClock.elapsedRealtime());
        ChattingPerformanceTrack.getInstance().setLoadConvResult(mLoadConvResult);
    }

    /**
     * 获取会话信息失败：记录traceId,上报监控
     *
     * @param reason 描述
     */
    private void trackLoadConvError(String reason, String errMsg, TrackFrom trackFrom) {
        ImFullTrack trackItem = getTraceItem("loadConversation");
        if (trackFrom != null) {
            trackFrom.setImFullTrack(trackItem);
        }
        String tLogMsg = reason + ". cId=" + mConversationId + ",selfId=" + getSelfAliId() + ",targetId=" + getTargetAliId() + "," + trackItem.tLogTrackInfo();
        if (!TextUtils.isEmpty(errMsg)) {
            tLogMsg = tLogMsg + ",errorMsg={{" + errMsg + "}}";
        }
        ImLog.tlogMsg(TAG, tLogMsg);
        ImChannelTrackModel convModel = new ImChannelTrackModel("loadConv", tLogMsg, trackFrom);
        ImTracker.trackImBizError(convModel);
    }

    /**
     * Created once per presenter on first use and reused afterwards; the status passed to later
     * getBlockMessage calls has no effect.
     */
    private ImMessage mBlockMessage;

    @NonNull
    private ImMessage getBlockMessage(String conversationId, String status) {
        if (mBlockMessage != null) {
            return mBlockMessage;
        }
        mBlockMessage = HermesAtmUtils.createSystemActionMessage(conversationId, "[block_message]", status);
        return mBlockMessage;
    }

    /**
     * 返回当前会话已加载的全部消息
     */
    @Override
    public List<ImMessage> listAllMessages() {
        // Never returns null; an absent list becomes an immutable empty list.
        List<ImMessage> messageList = ImEngine.withAliId(mSelfAliId).getImMessageService().getAllLoadMessages(mConversationId);
        return messageList == null ? Collections.<ImMessage>emptyList() : messageList;
    }

    @Override
    public void logout() {

    }

    @Override
    public void onDestroy() {
        if (mUploadStateChangeHandler != null) {
            mUploadStateChangeHandler.onDestroy();
            mUploadStateChangeHandler = null;
        }

        ImEngine imEngine = ImEngine.withAliId(mSelfAliId);
        imEngine.getLoginService().unregisterMessagePushListener(this);
        mContactsService.removeUserStateChangedListener(this);
        imEngine.getImMessageService().removeMessageChangedListener(mConversationId, this);
        imEngine.getImConversationService().removeInputStatusChangeListener(mConversationId, mImInputStatusChangedListener);

        if (mCountDownTimer != null) {
            releaseSmartQuestionCountDownIfNeeded();
        }
    }

    @Override
    public void loadMoreMessage() {
        getMessageAnchorAndIncrease();
        final TrackFrom trackFrom = new TrackFrom("ChatPresenterLoadMore");
        trackFrom.setImFullTrack(getTraceItem("loadMoreMessages"));
        ImEngine.withAliId(mSelfAliId).getImMessageService().loadMoreMessages(mConversationId, new ImCallback<ArrayList<ImMessage>>() {
            @Override
            public void onSuccess(final ArrayList<ImMessage> messageList) {
                displayItems(messageList, false, trackFrom, true);
            }

            @Override
            public void onError(Throwable throwable, String msg) {
                //加载数据失败，锚点返回
                getMessageAnchorAndDecrease();
                tlogMsg("loadMoreMessage onError=" + msg, trackFrom);
                onLoadMessageError("loadMoreMessage", msg, null, trackFrom);
            }
        }, trackFrom);
    }

    @Override
    public void loadNewMessages() {
        TrackFrom trackFrom = new TrackFrom("ChatPresenterLoadNewMessages");
        trackFrom.setImFullTrack(getTraceItem("loadNewMessages"));
        //拉取最新消息
        getMessageAnchorAndIncrease();
        ImEngine.withAliId(mSelfAliId).getImMessageService().loadNewMessage(mConversationId, new ImCallback<ArrayList<ImMessage>>() {
            @Override
            public void onSuccess(ArrayList<ImMessage> messageList) {
                if (isContextDestroyed()) {
                    return;
                }
                displayItems(messageList, true, trackFrom);
            }

            @Override
            public void onError(Throwable throwable, String msg) {
                getMessageAnchorAndDecrease();
                tlogMsg("loadNewMessages onError=" + msg, trackFrom);
                onLoadMessageError("loadNewMessages", msg, null, trackFrom);
            }
        }, new TrackFrom(TAG));
    }

    @Override
    public void replyMessage(ImMessage message, boolean loaded) {
        if (getChatViewer() != null) {
            getChatViewer().replyMessage(message, loaded);
        }
    }

    @Override
    public void reportOffline(String s, String s1) {
        if (getChatViewer() != null) {
            getChatViewer().reportOffline(s, s1);
        }
    }

    @Override
    public void addUploadStateObserver(UploadStateChangeHandler.UploadStateObserver observer) {
        if (mUploadStateChangeHandler != null) {
            mUploadStateChangeHandler.addUploadStateObserver(observer);
        }
    }

    @Override
    public void removeUploadStateObserver(UploadStateChangeHandler.UploadStateObserver observer) {
        if (mUploadStateChangeHandler != null) {
            mUploadStateChangeHandler.removeUploadStateObserver(observer);
        }
    }

    @Override
    public void modifyMessage() {
        displayChatItems(new TrackFrom("modifyMessage"));
        TrackMap trackMap = new TrackMap("cId", mConversationId);
        ImUtils.monitorUT("ChatModifyMessageV827", trackMap);
    }

    @Override
    public void processCatalog(int process, final boolean showLoading) {
        if (showLoading && getChatViewer() != null) {
            getChatViewer().showLoading(true);
        }
        AccountInfo accountInfo = MemberInterface.getInstance().getAccountInfo();
        BizChat.getInstance().catalogProcess(accountInfo.loginId, getTargetAliId(), process, new BizMtopMsgApi.HttpResultListener<Boolean>() {
            @Override
            public void success(Boolean result) {
                if (process == 2) {
                    BusinessTrackInterface.getInstance().trackCustomEvent("2020MC_CallTips_CallFail_Show", null);
                }

                if (isContextDestroyed()) {
                    return;
                }
                if (showLoading && getChatViewer() != null) {
                    getChatViewer().showLoading(false);
                }
            }

            @Override
            public void error(String errorCode, String errorMessage) {
                if (isContextDestroyed()) {
                    return;
                }
                if (showLoading && getChatViewer() != null) {
                    getChatViewer().showLoading(false);
                }
            }
        });
    }

    /**
     * Merges any extra map into the base map of case, error and conversation id, then reports one
     * full-trace error.
     */
    private void onLoadMessageError(String errFunc, String errMsg, TrackMap trackMap, TrackFrom trackFrom) {
        TrackMap trackMapTmp = new TrackMap("trackCase", errFunc)
                .addMap("errorInfo", errMsg)
                .addMap("convId", mConversationId);
        if (trackMap != null) {
            trackMapTmp.addMapAll(trackMap);
        }
        ImTracker.trackUTFullTraceError("ChatMsgLoadError", "onLoadMessageError", trackFrom, -1, "onLoadMessageError", trackMapTmp);
    }

    @Override
    public boolean firstPageLoad() {
        return mMessageAnchor == null || mMessageAnchor.getIndex() <= 0;
    }

    /**
     * Tries the local conversation cache first and loads messages right away on a hit. On a miss
     * it fetches the conversation remotely. Whether the fetch succeeds or fails, messages are
     * still loaded when a context exists, and a successful fetch with no data is reported
     * separately.
     */
    private void loadMessagesDependOnConvModel(ChatSearchArgs searchArgs, final TrackFrom trackFrom) {
        final ImConversationService conversationService = ImEngine.withAliId(mSelfAliId).getImConversationService();
        ImConversation conversation = conversationService.findConversationById(mConversationId);
        if (conversation != null) {
            setEndLoadConv(2);
            updateChatToken(conversation);
            if (trackFrom != null) {
                trackFrom.addNode("FindConv");
            }
            loadMessagesByChannel(searchArgs, trackFrom);
            return;
        }

        if (trackFrom != null) {
            trackFrom.setImFullTrack(getTraceItem("loadConversation"));
        }
        tlogMsg("loadMessage begin not findConv. ", trackFrom);
        conversationService.getConversationById(mConversationId, new ImCallback<ImConversation>() {
            @Override
            public void onSuccess(@Nullable ImConversation imConversation) {
                setEndLoadConv(1);
                updateChatToken(imConversation);

                if (trackFrom != null) {
                    trackFrom.addNode("ListConv");
                }
                // 加载最新消息
                if (getContext() != null) {
                    // Skipped when the context has been released, since displayItems would only
                    // drop the result.
                    loadMessagesByChannel(searchArgs, trackFrom);
                }
                if (imConversation == null) {
                    trackLoadConvError("OnSuccessNoData", null, trackFrom);
                }
            }

            @Override
            public void onError(Throwable throwable, String msg) {
                // Recorded before the context check, so conversation-load timing is kept even when
                // the screen is gone.
                setEndLoadConv(-1);
                if (getContext() == null) {
                    return;
                }
                if (trackFrom != null) {
                    trackFrom.addNode("ListConvError");
                }
                // 获取会话失败时仍加载消息并上报
                loadMessagesByChannel(searchArgs, trackFrom);
                trackLoadConvError("LoadMessageByCIdError", msg, trackFrom);
            }
        }, trackFrom);
    }


    /**
     * <pre>
     *     Chat页面通过消息通道加载消息
     * </pre>
     */
    private void loadMessagesByChannel(ChatSearchArgs searchArgs, final TrackFrom trackFrom) {
        long time = SystemClock.elapsedRealtime();
        // 采集：会话内容加载时间，等于查询到会话后查询消息开始
        ChattingPerformanceTrack.getInstance().setStartLoadMsgTime(time);
        if (trackFrom != null) {
            trackFrom.addNode("loadMessagesByChannel");
            trackFrom.setImFullTrack(ChattingPerformanceTrack.getInstance().getMsgLoadTrack());
        }
        tlogMsg("loadMessagesByChannel begin. SearchArgs=" + searchArgs, trackFrom);
        ImEngine.withAliId(mSelfAliId).getImMessageService().loadMessageList(mConversationId, null, searchArgs, new ImCallback<ArrayList<ImMessage>>() {
            @Override
            public void onSuccess(ArrayList<ImMessage> messageList) {
                ChattingPerformanceTrack.getInstance().setEndLoadMsgTime(SystemClock.elapsedRealtime());
                ChattingPerformanceTrack.getInstance().setLoadMsgResult(1);
                displayItems(messageList, false, trackFrom);
                tlogMsg("loadMessagesByChannel onSuccess. msgCount=" + (messageList == null ? -1 : messageList.size()), trackFrom);
            }

            @Override
            public void onError(Throwable throwable, String msg) {
                ChattingPerformanceTrack.getInstance().setEndLoadMsgTime(SystemClock.elapsedRealtime());
                ChattingPerformanceTrack.getInstance().setLoadMsgResult(-1);
                displayItems(new ArrayList<ImMessage>(), false, trackFrom);
                tlogMsg("loadMessagesByChannel onError.", trackFrom);
                onLoadMessageError("loadMessagesByChannel", msg, null, trackFrom);
            }
        }, trackFrom);
    }

    /**
     * Adds the conversation, target and self ids to every log line, plus the full-trace info when
     * a trace is given.
     */
    private void tlogMsg(String msg, TrackFrom trackFrom) {
        String logMsg = msg + ",cId=" + mConversationId + ",targetId=" + getTargetAliId() + ",selfId=" + getSelfAliId();
        if (trackFrom != null) {
            logMsg += "," + ImTracker.findTLogFullTraceInfo(trackFrom);
        }
        ImLog.tlogMsg(TAG, logMsg);
    }

    /**
     * Ignores events for other conversations and moves matching ones to the main thread before the
     * viewer is touched.
     */
    private final ImInputStatusChangedListener mImInputStatusChangedListener = new ImInputStatusChangedListener() {
        @Override
        public void onInputStatusChange(String cId, final int status) {
            if (mConversationId == null || !mConversationId.equals(cId)) {
                return;
            }
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    onInputStatusChanged(status);
                }
            });
        }
    };

    @Override
    public void onInputStatusChanged(int status) {
        ChatViewer viewer = getChatViewer();
        if (viewer != null) {
            viewer.showInputStatus(status);
        }
    }

    @Override
    public void forwardCheckUser(ForwardMessage model) {
        Forward forward = getForward();
        if (forward != null && model != null) {
            model.selfAliId = mSelfAliId;
            forward.onCheckUser(model);
        }
    }

    @Override
    public void startVoiceTalk() {
        boolean canCall = false;
        if (getChatViewer() != null && getChatViewer().canCallTarget()) {
            canCall = true;
            getChatViewer().startVoiceTalk();
        }

        TrackMap trackMap = new TrackMap("canCallTarget", String.valueOf(canCall));
        BusinessTrackInterface.getInstance().trackClickEvent("Message_Voice_Call_Click", trackMap);
    }

    @Override
    public void startVideoTalk() {
        boolean canCall = false;
        if (getChatViewer() != null && getChatViewer().canCallTarget()) {
            canCall = true;
            getChatViewer().startVideoTalk();
        }

        TrackMap trackMap = new TrackMap("canCallTarget", String.valueOf(canCall));
        BusinessTrackInterface.getInstance().trackClickEvent("Message_Video_Call_Click", trackMap);
    }

    @Override
    public void reEditMessage(ImMessage imMessage) {
        if (getChatViewer() != null) {
            String cacheContent;
            if (ReplyUtils.isReplyMessage(imMessage)) {
                cacheContent = ReplyUtils.getReplyContent(imMessage);
                replyMessage(imMessage, true);
            } else {
                cacheContent = imMessage.getMessageElement().content();
            }

            if (imMessage.getMsgType() == 10011) {
                cacheContent = InputContent.buildContentCompat(cacheContent);
            }

            getChatViewer().reEditMessage(cacheContent);
        }
    }

    @Override
    public void refreshUI() {
        if (mChatViewerRef.get() != null) {
            mChatViewerRef.get().refreshList();
        }
    }

    @Override
    public void sendNewRateSupplierCard() {
        if (TextUtils.isEmpty(mConversationId)) {
            return;
        }
        final String reviewId = mSelfAliId + "_" + getTargetAliId() + "_" + System.currentTimeMillis();
        final Map<String, String> map = new HashMap<>();
        map.put("reviewId", reviewId);
        map.put("showType", "newAppraise");
        // JSON arrays built by string concatenation; for target B and self A the sender list is
        // ["B", "A"] and the receiver list is ["B"].
        final String fromUserIds = "[\"" + getTargetAliId() + "\", \"" + mSelfAliId + "\"]";
        final String toUserIds = "[\"" + getTargetAliId() + "\"]";
        TaskFactory.forJob(() -> BizChat.getInstance().newSendRateSupplierCardMessage(fromUserIds, toUserIds,
                1, "", mConversationId,
                100014, 1000022L, JsonMapper.getJsonString(map))
        ).success(response -> ImUtils.monitorUT("sendNewRateSupplierCard", new TrackMap("cId", mConversationId).addMapAll(map)))
                .fireAsync();

    }

    @Override
    public void sendOldRateSupplierCard() {
        if (TextUtils.isEmpty(mConversationId)) {
            return;
        }
        final String reviewId = mSelfAliId + "_" + getTargetAliId() + "_" + System.currentTimeMillis();
        final Map<String, String> map = new HashMap<>();
        map.put("reviewId", reviewId);
        map.put("showType", "");
        final String fromUserIds = "[\"" + getTargetAliId() + "\", \"" + mSelfAliId + "\"]";
        final String toUserIds = "[\"" + getTargetAliId() + "\"]";
        TaskFactory.forJob(() -> BizChat.getInstance().newSendRateSupplierCardMessage(fromUserIds, toUserIds,
                1, "", mConversationId,
                9601, 9601L, JsonMapper.getJsonString(map))
        ).success(response -> ImUtils.monitorUT("sendOldRateSupplierCard", new TrackMap("cId", mConversationId).addMapAll(map)))
                .fireAsync();
    }

    @Override
    public void setInputStatus(int inputStatus) {
        // Uses the raw target field, not the resolved getTargetAliId.
        mMessageService.setInputStatus(mConversationId, mTargetAliId, inputStatus);
    }

    @Override
    public void sendImageOrVideo(MediaAsset asset, boolean priview) {
        if (getChatViewer() != null) {
            getChatViewer().sendImageOrVideo(asset, priview);
        }
    }

    @Override
    public void handleSendInquiry(String inquiryContent) {
        final String selfAliId = this.mSelfAliId;
        final String targetAliId = getTargetAliId();

        TrackFrom trackFrom = new TrackFrom("ImInquiry");
        ApiTokenParam apiTokenParam = new ApiTokenParam().chatToken(getChatToken()).trackFrom(trackFrom);

        if (TextUtils.isEmpty(selfAliId) || TextUtils.isEmpty(targetAliId)) {
            ImLog.eMsg(TAG, "handleSendInquiry: selfAliId or targetAliId is empty");
            return;
        }

        TaskFactory.forSupportFragmentJob(getFragment(),
                () -> BizNewContact.getInstance().requestContactExtInfo(selfAliId, targetAliId, apiTokenParam)
        ).success(contactPojo -> {
            if (isContextDestroyed()) {
                return;
            }

            String actualAliId = targetAliId;
            String vaccountId = null;

            // With no account list the original target ali id is used and vaccountId stays null.
            if (contactPojo != null && contactPojo.accountInfoList != null && !contactPojo.accountInfoList.isEmpty()) {
                NContactItemPojo firstAccount = contactPojo.accountInfoList.get(0);
                if (firstAccount != null) {
                    vaccountId = firstAccount.vaccountId;
                    if (!TextUtils.isEmpty(firstAccount.aliId)) {
                        actualAliId = firstAccount.aliId;
                    }
                }
            }

            ImLog.dMsg(TAG, "handleSendInquiry: aliId=" + actualAliId + ", vaccountId=" + vaccountId + ", productId=" + mProductId);

            Context context = getContext();
            if (context != null) {
                String imUrl = InquiryService.INSTANCE.buildImUrl(actualAliId, vaccountId, mProductId, inquiryContent);
                InquiryService.INSTANCE.bindAccountAndOpen(context, imUrl);
            }
        }).error(throwable -> {
            String errorMsg = throwable != null ? throwable.getMessage() : "unknown error";
            ImLog.eMsg(TAG, "handleSendInquiry: requestContactExtInfo failed: " + errorMsg);
        }).fire();
    }

    @Override
    public void checkSmartQuestionCountDownStatus(ArrayList<ChattingMultiItem<ImMessage>> chattingItems, int lastItemIndex) {
        if (chattingItems == null || chattingItems.isEmpty() || chattingItems.size() < lastItemIndex) {
            return;
        }

        ChattingMultiItem<ImMessage> lastItem = chattingItems.get(lastItemIndex - 1);
        if (lastItem instanceof DynamicCardDefaultChatItem) {
            if (((DynamicCardDefaultChatItem) lastItem).needTriggerSmartQuestionCountDown()) {
                for (int i = lastItemIndex - 2; i >= 0; --i) {
                    ChattingMultiItem<ImMessage> chattingItem = chattingItems.get(i);
                    if (chattingItem instanceof ContactsChattingItem) {
                        if (((ContactsChattingItem) chattingItem).isSentMessage()) {
                            if (chattingItem instanceof TextChattingItem) {
                                IcbuMessageExtraInfo extraInfo = HermesAtmUtils.getExtraInfo(lastItem.getData());
                                if (extraInfo != null && !TextUtils.isEmpty(extraInfo.getBasicMessageInfo().getTriggerBizId())) {
                                    startSmartQuestionCountDown(extraInfo.getBasicMessageInfo().getTriggerBizId());
                                }
                            }
                            // The scan stops at the first self-sent contact item, whether or not
                            // it was text.
                            return;
                        }
                    }
                }
            } else {
                // When the trigger is not requested, an item type of 2022 releases any armed
                // countdown.
                if (2022 == lastItem.getItemType()) {
                    releaseSmartQuestionCountDownIfNeeded();
                }
            }
        }
    }

    @Override
    public void checkShowBusinessCardPanel() {
        TaskFactory.forJob(() -> BizChat.getInstance().getExpoUserInfo())
                .success(isExpoUser -> {
                    if (getChatViewer() != null && !isExpoUser) {
                        getChatViewer().showBusinessCardPanel();
                    }
                }).fireAsync();
    }

    /**
     * Creates the timer only when none exists: 10,000 ms in total with 1,000 ms ticks. When it
     * finishes it requests smart questions for the target and biz id, then releases the timer. An
     * existing timer keeps the bizId captured when it was created, and a new call only starts it
     * again.
     */
    private void startSmartQuestionCountDown(final String bizId) {
        if (isContextDestroyed()) {
            return;
        }

        if (mCountDownTimer == null) {
            mCountDownTimer = new CustomCountDownTimer(10000L, 1000L) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    if (!isContextDestroyed()) {
                        TaskFactory.forSupportFragmentJob(getFragment(), () -> {
                            BizChat.getInstance().requestSmartQuestions(getTargetAliId(), bizId);
                            return bizId;
                        }).complete(() -> releaseSmartQuestionCountDownIfNeeded()).fireAsync();
                    }
                }
            };
        }

        // Also reached for an existing timer, which then starts again.
        mCountDownTimer.start();
    }

    @Override
    public void restartSmartQuestionCountDownIfNeeded() {
        if (mCountDownTimer != null) {
            mCountDownTimer.stop();
            mCountDownTimer.start();
        }
    }

    @Override
    public void releaseSmartQuestionCountDownIfNeeded() {
        if (mCountDownTimer != null) {
            mCountDownTimer.stop();
            mCountDownTimer = null;
        }
    }

    @Override
    public void onUserStateChanged(String aliId, int state) {
        if (!TextUtils.equals(aliId, mTargetAliId)) {
            return;
        }

        if (getContext() == null) {
            return;
        }

        ChatViewer chatViewer = getChatViewer();
        switch (state){
            case 1:
                if (chatViewer != null) {
                    chatViewer.onBlocked(aliId);
                }
                break;
            case 2:
                if (chatViewer != null) {
                    chatViewer.onUnblocked(aliId);
                }
                break;
            case 4:
                if (chatViewer != null) {
                    chatViewer.onDeleted(aliId);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPush(ImMessage imMessage) {
        if (imMessage == null) {
            return;
        }

        if (ImMessageElement.MessageType._TYPE_RECALL.equals(imMessage.getMessageElement().getType())) {
            if (TextUtils.equals(imMessage.getConversationId(), mConversationId)) {
                if (ImLog.debug()) {
                    ImLog.dMsg(TAG, "onPush TYPE_RECALL. cId=" + mConversationId);
                }
                displayChatItems(new TrackFrom("onPush"));
            }
        }
    }

    @Override
    public void refuseTA(final long timestamp, String originalMsg) {
        if (getChatViewer() != null) {
            getChatViewer().refuseTA(timestamp, originalMsg);
        }
    }

    @Override
    public void unblockTribeOrPerson(String targetId) {
        if (getChatViewer() != null) {
            getChatViewer().unblockTribeOrPerson(targetId);
        }
    }

    @Override
    public void onMessageChanged(String conversationId, List<ImMessage> displayMessageList, ImMessage changedMessage, int changeType) {
        displayItems(displayMessageList, false, new TrackFrom("onMessageChanged"));
        onArriveMessage(changedMessage, changeType);
        if (displayMessageList != null && displayMessageList.size() > 0) {
            triggerSyncLocalDB();
        }
        if (!TextUtils.equals(mConversationId, conversationId)) {
            ImUtils.monitorUT("OnMessageChangedCIdNotMatch", new TrackMap("currentCId", mConversationId).addMap("argsCId", conversationId));
        }
    }

    @Override
    public void onMessageUpdate(@NonNull ImMessage message, int newMessageIndex) {
       if (getChatViewer() != null) {
           getChatViewer().onMessageUpdate(message, newMessageIndex);
       }
        triggerSyncLocalDB();
    }

    @Override
    public void onMessageUpdate(List<ImMessage> displayMessageList) {
        displayItems(displayMessageList, false, new TrackFrom("onMessageUpdate"));
        if (displayMessageList != null && displayMessageList.size() > 0) {
            triggerSyncLocalDB();
        }
    }

    /**
     * Adds delayed-display message ids to the shared static set. For change types 0 and 3, a
     * message from someone else fires the lifecycle receive event, and messages of the older
     * video/audio talk type are counted with a monitor event.
     */
    private void onArriveMessage(ImMessage message, int changeType) {
        if (message == null) {
            return;
        }

        final IcbuMessageExtraInfo icm = HermesAtmUtils.getExtraInfo(message);

        if (icm != null) {
            if (icm.getMessageDisplayInfo().isShowDelay()) {
                // The set is public and non-final, so it is re-created here if it was set to null.
                if (mRobotLoadingMessageIdSet == null) {
                    mRobotLoadingMessageIdSet = new HashSet<>();
                }
                mRobotLoadingMessageIdSet.add(message.getId());
            }
        }

        if (changeType == 0 || changeType == 3) {
            if (!ImUtils.messageSentByMySelf(message, getSelfAliId())) {
                ChatLifecycleEventManager.onMsgReceive(message);
            }
            boolean isVideoTalkOldVersion = (message.getMessageElement().getType() == ImMessageElement.MessageType._TYPE_VIDEO_AUDIO_TALK);
            if (isVideoTalkOldVersion
                    || message.getMessageElement().getType() == ImMessageElement.MessageType._TYPE_TEXT) {
                if (isVideoTalkOldVersion) {
                    ImUtils.monitorUT("ImOldVideoTalkTypeV95", new TrackMap("msgId", message.getId()));
                }
                final boolean finalIsVideoTalkOldVersion = isVideoTalkOldVersion;
                TaskFactory.forJob(() -> {
                    if (finalIsVideoTalkOldVersion) {
                        String content = message.getMessageElement().content();
                        JSONObject jsonObject = JSON.parseObject(content);
                        boolean isInternal = jsonObject.containsKey("internal");
                    }
                    return null;
                }).fire();
            }
        }
    }

    private void triggerSyncLocalDB(){

    }

    @Override
    public void checkRateSupplierCardMessageInTime(ArrayList<ChattingMultiItem<ImMessage>> messageList) {
        if (messageList == null || messageList.size() < 20) {
            return;
        }

        String rateSupplierCard = ImAbUtils.getRateSupplierCard();
        if ("new_card_with_new_scene".equals(rateSupplierCard) || "old_card_with_new_scene".equals(rateSupplierCard)) {
            return;
        }

        if (mHasSentRateSupplierCardRecently == null) {
            mHasSentRateSupplierCardRecently = getHasSentRateSupplierCardRecently();
        }

        // Auto-unboxing is safe here because the field was just filled when it was null.
        if (mHasSentRateSupplierCardRecently) {
            // 一个月内只发送一次
            return;
        }

        int sent = 0;
        int receive = 0;
        for (ChattingMultiItem<ImMessage> message : messageList) {
            if (message instanceof DynamicCardSystemChatItem && HermesUtils.isRateSupplierCardMessage(message.getData())) {
                setHasSentRateSupplierCardRecentlyIntoMemory();
                return;
            }

            // Self-sent items count toward sent and skip the auto-reception check.
            if (ImUtils.messageSentByMySelf(message.getData(), mSelfAliId)) {
                sent ++;
                continue;
            }

            final IcbuMessageExtraInfo icm = HermesAtmUtils.getExtraInfo(message.getData());
            // Auto-reception replies count as neither sent nor received.
            if (icm != null && icm.getBasicMessageInfo().getExtParams().isAutoReception()) {
                continue;
            }

            receive++;
        }

        if (sent < 3 || receive < 3) {
            return;
        }

        doInvokeRateSupplierCardMessageAsync();
    }

    /**
     * Sets the in-memory flag and persists the flag with the current time; apply writes the
     * preferences asynchronously.
     */
    private void setHasSentRateSupplierCardRecentlyIntoMemory() {
        mHasSentRateSupplierCardRecently = true;
        SharedPreferences.Editor editor = PreferenceHelper.getEditor(SourcingBase.getInstance().getApplicationContext());
        editor.putBoolean(RATE_SUPPLIER_CARD_SENT, true);
        editor.putLong(RATE_SUPPLIER_CARD_SENT_TIME, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * True only when the flag is set and the stored time is less than 30 days old. 1000L * 60 * 60
     * * 24 * 30 = 2,592,000,000 ms, which exceeds the int maximum of 2,147,483,647, so the long
     * literal is needed. A missing timestamp defaults to 0, which gives a huge difference and so
     * false.
     */
    private boolean getHasSentRateSupplierCardRecently() {
       boolean sent = PreferenceHelper.getBoolean2(SourcingBase.getInstance().getApplicationContext(), RATE_SUPPLIER_CARD_SENT, false);
       if (sent) {
           long lastSentTime = PreferenceHelper.getLongWithDefault(SourcingBase.getInstance().getApplicationContext(), RATE_SUPPLIER_CARD_SENT_TIME, 0L);
           long now = System.currentTimeMillis();
           if (now - lastSentTime < 1000L * 60 * 60 * 24 * 30) { // 一个月内发送过，则不再发送
               return true;
           }
       }

       return false;
    }


    @Override
    public void doInvokeRateSupplierCardMessageAsync() {
        if (mHasSentRateSupplierCardRecently == null) {
            mHasSentRateSupplierCardRecently = getHasSentRateSupplierCardRecently();
        }

        if (mHasSentRateSupplierCardRecently) {
            // 一个月内只发送一次
            return;
        }

        final String rateSupplierCard = ImAbUtils.getRateSupplierCard();
        if ("base".equals(rateSupplierCard) || TextUtils.isEmpty(rateSupplierCard)) {
            sendOldRateSupplierCard();
        } else if ("new_card_with_old_scene".equals(rateSupplierCard)) {
            sendNewRateSupplierCard();
        }
        setHasSentRateSupplierCardRecentlyIntoMemory();
    }

}
