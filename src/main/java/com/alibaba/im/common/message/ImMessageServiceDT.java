/*
 * Implements the message service on top of the AIM message, conversation and search services. It
 * sends, resends, forwards, recalls, deletes, loads, pages and searches chat messages, converts
 * AIM messages to ImMessage, and posts most results to the main thread through mUiHandler. Each
 * conversation's messages live in mMessagesListMap: paging (realListMessage into dealMessages)
 * replaces a conversation's list, while the push listener, the change listener and onMsgAdded
 * append to it and edit it in place. AIM listeners are attached with the first
 * MessageChangeListener and detached with the last one. Built messages are sent through
 * sendMessageAsNewOrResendMessage, which installs the pre-send hook and uses mSendingPool so
 * status callbacks update the in-flight object.
 */
package com.alibaba.im.common.message;

import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.fulltrack.FullTrackMonitorInterface;
import android.alibaba.track.base.model.TrackFrom;
import android.alibaba.track.base.model.TrackMap;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.galnetra.android.app.R;
import com.alibaba.android.intl.imbase.chat.pojo.ChatCoreParam;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.dingpaas.aim.AIMConvService;
import com.alibaba.dingpaas.aim.AIMConvServiceCompleteListener;
import com.alibaba.dingpaas.aim.AIMConvTypingCommand;
import com.alibaba.dingpaas.aim.AIMConvTypingMessageContent;
import com.alibaba.dingpaas.aim.AIMMessage;
import com.alibaba.dingpaas.aim.AIMModule;
import com.alibaba.dingpaas.aim.AIMMsgBizUpdateInfo;
import com.alibaba.dingpaas.aim.AIMMsgChangeListener;
import com.alibaba.dingpaas.aim.AIMMsgContentType;
import com.alibaba.dingpaas.aim.AIMMsgDeleteLocalMsgListener;
import com.alibaba.dingpaas.aim.AIMMsgDeleteMsgListener;
import com.alibaba.dingpaas.aim.AIMMsgForwardMsgListener;
import com.alibaba.dingpaas.aim.AIMMsgGetMsgListener;
import com.alibaba.dingpaas.aim.AIMMsgHookPreSendMsgListener;
import com.alibaba.dingpaas.aim.AIMMsgListLocalMsgsListener;
import com.alibaba.dingpaas.aim.AIMMsgListNextMsgsListener;
import com.alibaba.dingpaas.aim.AIMMsgListPreviousMsgsListener;
import com.alibaba.dingpaas.aim.AIMMsgListener;
import com.alibaba.dingpaas.aim.AIMMsgLocalExtensionUpdateInfo;
import com.alibaba.dingpaas.aim.AIMMsgReSendMessage;
import com.alibaba.dingpaas.aim.AIMMsgReSendMsgListener;
import com.alibaba.dingpaas.aim.AIMMsgRecallMsgListener;
import com.alibaba.dingpaas.aim.AIMMsgSendForwardMessage;
import com.alibaba.dingpaas.aim.AIMMsgSendMediaProgress;
import com.alibaba.dingpaas.aim.AIMMsgSendMessage;
import com.alibaba.dingpaas.aim.AIMMsgSendMsgListener;
import com.alibaba.dingpaas.aim.AIMMsgSendMsgToLocalListener;
import com.alibaba.dingpaas.aim.AIMMsgSendStatus;
import com.alibaba.dingpaas.aim.AIMMsgService;
import com.alibaba.dingpaas.aim.AIMMsgServiceHook;
import com.alibaba.dingpaas.aim.AIMMsgSourceType;
import com.alibaba.dingpaas.aim.AIMMsgUpdateLocalExtensionListener;
import com.alibaba.dingpaas.aim.AIMNewMessage;
import com.alibaba.dingpaas.aim.AIMSearchChatContentListener;
import com.alibaba.dingpaas.aim.AIMSearchChatContentParams;
import com.alibaba.dingpaas.aim.AIMSearchChatResult;
import com.alibaba.dingpaas.aim.AIMSearchRemoteChatContentListener;
import com.alibaba.dingpaas.aim.AIMSearchRemoteChatContentParams;
import com.alibaba.dingpaas.aim.AIMSearchRemoteChatResult;
import com.alibaba.dingpaas.aim.AIMSearchRemoteExtraInfo;
import com.alibaba.dingpaas.aim.AIMSearchService;
import com.alibaba.dingpaas.base.DPSError;
import com.alibaba.dingpaas.base.DPSUserId;
import com.alibaba.hermes.im.util.PreLoadUtil;
import com.alibaba.im.common.ImEngine;
import com.alibaba.im.common.cloud.ImCloudFileInterface;
import com.alibaba.im.common.message.model.load.LoadMessageArgs;
import com.alibaba.im.common.message.model.load.LoadMessageResult;
import com.alibaba.im.common.message.search.parse.IMSearchParseManager;
import com.alibaba.im.common.message.utils.MessageOssUtils;
import com.alibaba.im.common.message.utils.OssMessageSendingPool;
import com.alibaba.im.common.model.cloud.MediaInfo;
import com.alibaba.im.common.model.im.ChatSearchArgs;
import com.alibaba.im.common.model.im.IcbuMessageExtraInfo;
import com.alibaba.im.common.model.im.SendStatistics;
import com.alibaba.im.common.model.media.MediaCompress;
import com.alibaba.im.common.paas.facade.DTMessageSendOpenPointImpl;
import com.alibaba.im.common.paas.facade.IDTMessageSendOpenPoint;
import com.alibaba.im.common.utils.BusinessCardUtil;
import com.alibaba.im.common.utils.HermesAtmUtils;
import com.alibaba.im.common.utils.HermesUtils;
import com.alibaba.im.common.utils.ImIdHelper;
import com.alibaba.im.common.utils.ImInputUtils;
import com.alibaba.im.common.utils.ImTimeUtils;
import com.alibaba.im.common.utils.ImTracker;
import com.alibaba.im.common.utils.SysUtil;
import com.alibaba.intl.android.toastcompat.ToastCompat;
import com.alibaba.intl.mediastore.MediaStoreUtil;
import com.alibaba.openatm.ImConstants;
import com.alibaba.openatm.callback.ImCallback;
import com.alibaba.openatm.callback.ImListMessageCallback;
import com.alibaba.openatm.exception.ImException;
import com.alibaba.openatm.model.ImConversation;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.model.ImMessageElement;
import com.alibaba.openatm.model.ImMsgSearchRemoteParams;
import com.alibaba.openatm.model.ImMsgSearchRemoteResult;
import com.alibaba.openatm.model.ImSearchMessageModel;
import com.alibaba.openatm.model.ImTarget;
import com.alibaba.openatm.model.ImUser;
import com.alibaba.openatm.model.MessageAnchor;
import com.alibaba.openatm.openim.DTImCore;
import com.alibaba.openatm.openim.callbackhandle.AIMMsgGetMsgThreadPoolWrapper;
import com.alibaba.openatm.openim.callbackhandle.AIMMsgListMsgThreadPoolWrapper;
import com.alibaba.openatm.openim.factory.DTSendMessageBuilder;
import com.alibaba.openatm.openim.factory.PaasMessageUtils;
import com.alibaba.openatm.openim.model.AtmMessageElement;
import com.alibaba.openatm.openim.model.IMsgStructElement;
import com.alibaba.openatm.openim.model.PaasImMessage;
import com.alibaba.openatm.openim.service.PaasMessageFactory;
import com.alibaba.openatm.service.MessageFactory;
import com.alibaba.openatm.util.ImAbUtils;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImNetworkUtil;
import com.alibaba.openatm.util.ImUtils;
import com.alibaba.openatm.util.MessageUtils;
import com.alibaba.unittest.MockRecordKt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.FileExtensionUtils;
import unnamed.PreferenceHelper;

public class ImMessageServiceDT implements ImMessageService {

    private static final String TAG = "ImMessageServiceDT";
    /**
     * Minimum gap in milliseconds between two typing notifications sent by setInputStatus: 5 *
     * 1000 = 5000 ms.
     */
    public static final long TYPING_TIME_INTERVAL = 5 * 1000;
    /**
     * Cache of the loaded messages for each conversation id. dealMessages replaces a
     * conversation's list with a merged copy, while push, status, recall and delete handling
     * change the current list in place. getCurrentMessages hands out the live list, not a copy.
     * Appends from the push paths synchronize on this map object.
     */
    @VisibleForTesting
    final ConcurrentHashMap<String, ArrayList<ImMessage>> mMessagesListMap;
    /**
     * Cap on the hits per local search request built by buildSearchParams.
     */
    private static final int SEARCH_MAX_NUM = 800;

    //first time message
    @Nullable
    private Long mFirstMessageTime;
    //last message time
    @Nullable
    private Long mLastMessageTime;

    /**
     * Wall-clock time of the last typing notification. Only a typing command updates it; a cancel
     * leaves it untouched.
     */
    private long mLastTypingTime;

    /**
     * Change listeners per conversation id. Its key set also decides which conversations the AIM
     * callbacks process, so a conversation with no listener gets no cache updates from pushes or
     * status changes. An empty map means the AIM listeners are detached.
     */
    @VisibleForTesting
    final Map<String, List<MessageChangeListener>> mMessageUpdateListenerMap = new ConcurrentHashMap<>();

    private final ImEngine mImEngine;
    final Handler mUiHandler;
    final DTImCore mDTImCore;
    /**
     * realListMessage sets this to false at the start of each load, and dealMessages sets it to
     * true once a first page has cleared the cache. A first page therefore clears the cached list
     * and the sending pool at most once per realListMessage call, even if dealMessages runs again
     * for that load.
     */
    private boolean mHasOnDataClear;

    /**
     * Messages still being sent, keyed by local id. In the push and status paths the object put
     * here is the same one appended to the cached list, so replaceMessageWithTargetStatus can
     * update the list entry through the pool. A first page that clears the cache also clears this
     * pool.
     */
    @VisibleForTesting
    final LocalMessageSendingPool mSendingPool = new LocalMessageSendingPool();

    /**
     * Cached first-recall preference. It stays null until a successful recall reads the
     * preference; later recalls use the value in memory.
     */
    private Boolean mFirstRecallCache = null;

    /**
     * Last keyword passed to searchMessages. It stays empty until the first non-empty search.
     */
    String mCurrentSearchKey = "";

    /**
     * Whether the pre-send hook is installed on the current AIM module. It is volatile so
     * hookMsgService can check it without the lock. A DPS manager reset clears it so the next
     * ready event hooks the new module.
     */
    private volatile boolean isMsgServiceHooked = false;

    /**
     * Push listener registered with the AIM message service while any change listener exists. It
     * is created once and reused across attach and detach cycles.
     */
    @VisibleForTesting
    DTPushMessageListener mDTPushMessageListener;
    /**
     * Listener for status, recall, extension and unread changes. It is attached and detached
     * together with mDTPushMessageListener.
     */
    @VisibleForTesting
    DTMessageChangeListener mDTMessageChangeListener;

    /**
     * Page tracking info for send events, built on first use by getPageInfo.
     */
    private PageTrackInfo mPageInfo;

    /**
     * Binds the service to its engine's DT core and to a main-looper handler. The DPS manager
     * listener installs the pre-send hook whenever the manager becomes ready and clears the hooked
     * flag on reset, so a rebuilt module gets a fresh hook.
     */
    public ImMessageServiceDT(ImEngine imEngine) {
        mImEngine = imEngine;
        mDTImCore = mImEngine.getDTImCore();
        mMessagesListMap = new ConcurrentHashMap<>();
        mUiHandler = new Handler(Looper.getMainLooper());
        if (ImLog.debug()) {
            ImLog.eMsg(TAG, "Init. aliId=" + mDTImCore.getAliId());
        }

        // 1: DPS manager ready, 0: DPS manager reset
        mImEngine.getLoginService().addDpsManagerListener(status -> {
            if (status == 1) {
                hookMsgService();
            } else if (status == 0) {
                // Only the flag is cleared here. The next status 1 or the next send calls
                // hookMsgService again.
                isMsgServiceHooked = false;
            }
        });
    }

    /**
     * Lazily creates the page info shared by the send-success and send-failure custom events.
     */
    final PageTrackInfo getPageInfo() {
        if (mPageInfo == null) {
            mPageInfo = new PageTrackInfo("Chat", "Z06");
        }
        return mPageInfo;
    }

    /**
     * Resolves the sender's aliId through getSelfAliId, which may write the engine's aliId into
     * target, then returns that account's self user from its contact service.
     */
    final ImUser getSelf(ImTarget target) {
        return ImEngine.withAliId(getSelfAliId(target)).getImContactService().getSelfUser();
    }

    /**
     * Builds local search parameters that start at offset. Only custom-content messages are
     * searched, auto highlight is off, and at most SEARCH_MAX_NUM hits are requested. cids is set
     * to the single cId only when cId is non-empty; otherwise it keeps the params default.
     */
    public static AIMSearchChatContentParams buildSearchParams(String keyWord, String cId, int offset) {
        AIMSearchChatContentParams params = new AIMSearchChatContentParams();
        params.keyword = keyWord;
        params.offset = offset;
        params.maxNum = SEARCH_MAX_NUM;
        params.isAutoHighlight = false;
        ArrayList<AIMMsgContentType> supportMsgTypes = new ArrayList<>();
        supportMsgTypes.add(AIMMsgContentType.CONTENT_TYPE_CUSTOM);
        params.supportMsgTypes = supportMsgTypes;
        if (!TextUtils.isEmpty(cId)) {
            ArrayList<String> cids = new ArrayList<>();
            cids.add(cId);
            params.cids = cids;
        }
        return params;
    }

    /**
     * Flattens receiver uids into index=uid pairs for monitoring, with an empty value for a null
     * receiver or uid. For [u1, null, u3] the result is "0=u1;1=;2=u3;". A null or empty list
     * gives "receiversEmpty".
     */
    private String buildTrackReceivers(ArrayList<DPSUserId> receivers) {
        if (receivers == null || receivers.isEmpty()) {
            return "receiversEmpty";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < receivers.size(); i++) {
            DPSUserId userId = receivers.get(i);
            String uid = userId != null && userId.uid != null ? userId.uid : "";
            builder.append(i).append("=").append(uid).append(";");
        }
        return builder.toString();
    }

    /**
     * Installs the message-service hook on this account's AIM module once. The unlocked check
     * makes the already-hooked case cheap, and the second check inside the lock stops two threads
     * from both installing. The hook passes queried and received lists through unchanged and
     * enables only the pre-send step.
     */
    private void hookMsgService() {
        if (isMsgServiceHooked) {
            return;
        }
        synchronized (this) {
            if (isMsgServiceHooked) {
                return;
            }
            // The module is looked up by the DPS user id built from this core's aliId.
            AIMModule aimModule = AIMModule.getModuleInstance(ImUtils.getDPSUserId(mDTImCore.getAliId()));
            // Without a module, debug runtime builds throw. Otherwise the error is monitored and
            // the flag stays false, so the next hookMsgService call tries again.
            if (aimModule == null) {
                if (ImLog.debugRuntime()) {
                    throw new RuntimeException("hookMsgService: aimModule_is_null. selfAliId=" + mDTImCore.getAliId());
                }
                ImUtils.monitorUT("hookMsgServiceError",
                        new TrackMap("errMsg", "aimModule_is_null").addMap("aliId", mDTImCore.getAliId()));
                return;
            }
            // One open point instance serves every pre-send callback of this hook.
            final IDTMessageSendOpenPoint messageSendOpenPoint = new DTMessageSendOpenPointImpl();
            aimModule.setMsgServiceHook(new AIMMsgServiceHook() {
                @Override
                public boolean isEnablePreQueryMessage() {
                    // Only pre-send is enabled, so preQueryMessage and preReceiveMessage below are
                    // pass-throughs.
                    return false;
                }

                @Override
                public boolean isEnablePreReceiveMessage() {
                    return false;
                }

                @Override
                public boolean isEnablePreSendMessage() {
                    return true;
                }

                @Override
                public ArrayList<AIMMessage> preQueryMessage(ArrayList<AIMMessage> list) {
                    return list;
                }

                @Override
                public ArrayList<AIMMessage> preReceiveMessage(ArrayList<AIMMessage> list) {
                    return list;
                }

                @Override
                public void preSendMessage(AIMMessage aimMessage, AIMMsgHookPreSendMsgListener listener) {
                    // Makes sure localExtension is non-null before the open point processes the
                    // message. A null message is passed on as is.
                    if (aimMessage != null && aimMessage.localExtension == null) {
                        aimMessage.localExtension = new HashMap<>();
                    }
                    messageSendOpenPoint.processBeforeSendRemote(aimMessage, listener);
                }
            });
            // The flag is set only after setMsgServiceHook returns, inside the lock, so a thread
            // that reads true knows the hook is installed.
            isMsgServiceHooked = true;
        }
    }

    // the conversation id must contain self and every receiver
    private boolean isSenderReceiversInConv(String cId, ArrayList<DPSUserId> receivers) {
        // Membership is a substring test on cId, not a parse. The check fails for a null cId, a
        // cId without self's aliId, or a null or empty receiver list. For a cId containing both
        // "a" and "b", self "a" with receivers [b] passes, [b, c] fails on c, and [b, null] fails
        // on the null entry.
        if (cId == null || !cId.contains(mDTImCore.getAliId()) || receivers == null || receivers.isEmpty()) {
            return false;
        }
        for (DPSUserId receiver : receivers) {
            if (receiver == null || receiver.uid == null || !cId.contains(receiver.uid)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts one SendChat event on the dt channel per call. Local messages are skipped; a null
     * message is still counted.
     */
    final void monitorTrackSendChat(String type, ImMessage imMessage) {
        if (imMessage != null && imMessage.isLocalMsg()) {
            return;
        }
        ImUtils.monitorUT("SendChat", new TrackMap("imChannel", "dt").addMap("type", type));
    }

    /**
     * In debug builds, records each converted message as mock data keyed by its conversation id
     * and message id joined with "__".
     */
    private void recordMockDataAfterConvert(List<ImMessage> list) {
        if (ImLog.debug()) {
            for (ImMessage imMessage : list) {
                MockRecordKt.recordMockData("message", imMessage.getConversationId() + "__" + imMessage.getId(), imMessage);
            }
        }
    }

    /**
     * Debug-only counterpart that records the raw AIM messages before conversion, keyed by cid and
     * mid.
     */
    private void recordMockDataBeforeConvert(List<AIMMessage> list) {
        if (ImLog.debug()) {
            for (AIMMessage aimMessage : list) {
                MockRecordKt.recordMockData("aim_message", aimMessage.getCid() + "__" + aimMessage.getMid(), aimMessage);
            }
        }
    }

    /**
     * Shortcut for trackSent with success false and the failure cause.
     */
    final void trackSentFail(ImMsgInfo msgInfo, ImMessage imMessage, String targetAliId, long costTime, Throwable throwable) {
        trackSent(msgInfo, imMessage, targetAliId, costTime, false, throwable);
    }

    /**
     * Shortcut for trackSent with success true and no throwable.
     */
    final void trackSentSuccess(ImMsgInfo msgInfo, ImMessage imMessage, String targetAliId, long costTime) {
        trackSent(msgInfo, imMessage, targetAliId, costTime, true, null);
    }

    /**
     * Registers a listener for one conversation; an empty cId or null listener is ignored. The AIM
     * push and change listeners are attached only while the map is still empty, which means on the
     * first registration overall, and only if the message service exists at that moment. The same
     * listener may be added twice and is then notified twice.
     */
    @Override
    public void addMessageChangedListener(String cId, MessageChangeListener messageChangeListener) {
        if (TextUtils.isEmpty(cId) || messageChangeListener == null) {
            return;
        }
        if (mMessageUpdateListenerMap.isEmpty()) {
            AIMMsgService msgService = mDTImCore.getMsgService();
            if (msgService != null) {
                // The listener objects are created once and reused, so
                // removeMessageChangedListener detaches the same instances that were attached.
                if (mDTPushMessageListener == null) {
                    mDTPushMessageListener = new DTPushMessageListener();
                }
                msgService.addMsgListener(mDTPushMessageListener);

                if (mDTMessageChangeListener == null) {
                    mDTMessageChangeListener = new DTMessageChangeListener();
                }
                msgService.addMsgChangeListener(mDTMessageChangeListener);
            }
        }
        // The list is fetched and re-put rather than updated atomically. A new conversation gets a
        // fresh ArrayList.
        List<MessageChangeListener> list = mMessageUpdateListenerMap.get(cId);
        if (list == null) {
            list = new ArrayList<>();
        }
        list.add(messageChangeListener);
        mMessageUpdateListenerMap.put(cId, list);
    }

    /**
     * Copies the two trace keys from spanContext into target when they are present and non-empty;
     * other entries are ignored. A null map on either side or an empty context does nothing. Used
     * to stamp trace ids into message local extensions before sending.
     */
    @VisibleForTesting
    public void addTrackInfo2Map(Map<String, String> target, Map<String, String> spanContext) {
        if (target == null || spanContext == null || spanContext.isEmpty()) {
            return;
        }
        String traceId = spanContext.get("ttft_traceId");
        if (!TextUtils.isEmpty(traceId)) {
            target.put("ttft_traceId", traceId);
        }
        String spanId = spanContext.get("ttft_spanId");
        if (!TextUtils.isEmpty(spanId)) {
            target.put("ttft_spanId", spanId);
        }
    }

    /**
     * Returns true when the OSS sending pool marks this client id as cancelled, after reporting
     * "Send Cancel" with code "-1000" to the callback. The file path then stops before uploading.
     */
    @VisibleForTesting
    public boolean checkSendMediaCancel(ImMessage imMessage, MessageSendCallback sendCallback) {
        if (OssMessageSendingPool.getPool().checkPaasSendMediaCancel(imMessage.getClientId())) {
            if (sendCallback != null) {
                sendCallback.onSendMsgError(imMessage, new Throwable("Send Cancel"), "-1000");
            }
            return true;
        }
        return false;
    }

    /**
     * Receives the messages AIM adds, removes and stores, and mirrors additions and removals into
     * mMessagesListMap for conversations that have listeners.
     */
    @VisibleForTesting
    public class DTPushMessageListener implements AIMMsgListener {

        /**
         * For each listened conversation, keeps the normal messages of that cId, converts each
         * with its sender, appends it to the cached list and posts onMessageChanged with type 3.
         * Outgoing messages that are still sending also go into the sending pool, so later status
         * changes update this same object.
         */
        @Override
        public void onAddedMessages(ArrayList<AIMNewMessage> aimNewMessages) {
            if (ImLog.debug()) {
                ImLog.dMsg(TAG, "onAddedMessages size=" + ((aimNewMessages != null) ? aimNewMessages.size() : -1));
            }
            if (aimNewMessages == null || aimNewMessages.isEmpty() || mMessageUpdateListenerMap.isEmpty()) {
                return;
            }
            for (String cId : mMessageUpdateListenerMap.keySet()) {
                // Filtering happens per conversation, so a batch covering two listened
                // conversations updates both lists separately. Conversations without listeners are
                // skipped entirely.
                List<AIMNewMessage> items = new ArrayList<>(aimNewMessages.size());
                for (AIMNewMessage message : aimNewMessages) {
                    if (ImUtils.isNormalMsg(message.msg) && cId.equals(message.getMsg().getCid())) {
                        items.add(message);
                    }
                }
                if (items.isEmpty()) {
                    continue;
                }
                // A listened conversation with no loaded page yet gets a new list registered in
                // the map, so pushed messages are cached even before any page loads.
                ArrayList<ImMessage> list = getCurrentMessages(cId);

                if (list == null) {
                    list = new ArrayList<>();
                    mMessagesListMap.put(cId, list);
                }
                for (AIMNewMessage amp : items) {
                    AIMMessage aimMessage = amp.getMsg();
                    ImMessage message = PaasMessageUtils.convertMessageByAIM(mDTImCore.getAliId(), amp.getMsg(),
                            PaasMessageUtils.buildSendUserFromMessage(mDTImCore.getAliId(), aimMessage));

                    // Only messages this client sent that are still sending and are not local-only
                    // go into the pool. Received messages and local tips do not.
                    if (amp.getType() == AIMMsgSourceType.SOURCE_TYPE_SEND
                            && aimMessage.getStatus() == AIMMsgSendStatus.SEND_STATUS_SENDING
                            && !HermesAtmUtils.isLocalAIMMessage(amp.getMsg())) {
                        mSendingPool.addMessageIntoSendingPool(amp.getMsg().getLocalid(), message);
                    }

                    // Appends lock the map object because the list is a plain ArrayList shared
                    // with other callbacks.
                    synchronized (mMessagesListMap) {
                        list.add(message);
                    }
                }
                List<MessageChangeListener> listeners = mMessageUpdateListenerMap.get(cId);
                if (listeners != null && !listeners.isEmpty()) {
                    // The loop runs over a snapshot, so listeners added or removed meanwhile do
                    // not disturb it.
                    for (MessageChangeListener listener : new ArrayList<>(listeners)) {
                        //这里只会处理普通消息
                        ImMessage lastUpdate = null;
                        // lastUpdate is taken from the first message of the whole batch, not of
                        // this conversation's filtered items. It is converted again for each
                        // listener, without the sender user. For a batch [x in another cid, y in
                        // this cid] it is x.
                        if (aimNewMessages.size() >= 1) {
                            lastUpdate = PaasMessageUtils.convertMessageByAIM(mDTImCore.getAliId(), aimNewMessages.get(0).getMsg());
                        }
                        // The posted list is the live cached list, so the listener sees whatever
                        // the list holds when the runnable runs.
                        ArrayList<ImMessage> finalList = list;
                        ImMessage finalLastUpdate = lastUpdate;
                        // 3: message added
                        mUiHandler.post(() -> listener.onMessageChanged(cId, finalList, finalLastUpdate, 3));
                    }
                }
            }
        }

        /**
         * For each removed message: drops it from the sending pool and removes it from its
         * conversation's cached list. It then posts onMessageUpdate with that list to the
         * conversation's listeners and monitors the removal; neither happens when the conversation
         * has no listeners. A message without a cid only leaves the pool.
         */
        @Override
        public void onRemovedMessages(ArrayList<AIMMessage> list) {
            if (ImLog.debug()) {
                ImLog.dMsg(TAG, "onRemovedMessages. size=" + ((list != null) ? list.size() : -1));
            }
            if (list == null || list.isEmpty()) {
                return;
            }
            for (AIMMessage message : list) {

                // Pool removal comes before the cid check, so a message with no cid still leaves
                // the pool.
                mSendingPool.removeFromSendingPool(message.getLocalid());

                if (TextUtils.isEmpty(message.cid)) {
                    continue;
                }
                deleteMessageByMsgCode(message.cid, message.getLocalid(), message.getMid());
                List<MessageChangeListener> listeners = mMessageUpdateListenerMap.get(message.cid);
                if (listeners == null || listeners.isEmpty()) {
                    continue;
                }
                // The cached list is read when the runnable runs on the main thread, not at
                // posting time.
                mUiHandler.post(() -> {
                    ArrayList<ImMessage> list1 = getAllLoadMessages(message.cid);
                    for (MessageChangeListener listener : listeners) {
                        listener.onMessageUpdate(list1);
                    }
                });
                ImUtils.monitorUT("ImChatRemoveCacheMsg", new TrackMap("cId", message.cid).addMap("localId", message.getLocalid()).addMap("mid", message.mid));
            }
        }

        /**
         * Stored messages are only logged; the cache is not touched.
         */
        @Override
        public void onStoredMessages(ArrayList<AIMMessage> list) {
            if (ImLog.debug()) {
                ImLog.dMsg(TAG, "onStoredMessages. size=" + ((list != null) ? list.size() : -1));
            }
        }

        /**
         * Removes from cId's cached list the first PaasImMessage for which
         * checkSameMessage(localId, msgId) holds, scanning from the oldest entry. Returns whether
         * an entry was removed; a missing list returns false.
         */
        private boolean deleteMessageByMsgCode(String cId, final String localId, final String msgId) {
            List<ImMessage> imMessages = getAllLoadMessages(cId);
            if (imMessages == null) {
                return false;
            }
            Iterator<ImMessage> iterator = imMessages.iterator();
            while (iterator.hasNext()) {
                ImMessage message = iterator.next();
                if (message instanceof PaasImMessage) {
                    PaasImMessage paasImMessage = (PaasImMessage) message;
                    if (paasImMessage.checkSameMessage(localId, msgId)) {
                        iterator.remove();
                        return true;
                    }
                }
            }
            return false;
        }
    }

    //消息状态监听回调
    @VisibleForTesting
    public class DTMessageChangeListener implements AIMMsgChangeListener {
        /**
         * Lets only one onMsgStatusChanged batch run at a time, so two status batches never
         * interleave their edits to the lists and the pool.
         */
        private final Object mSendLocker = new Object();

        /**
         * Applies a new send status and the latest AIM message to the local copy of one message.
         * If localId is in the sending pool, only the pooled object is updated, and only when
         * checkSameMessage confirms it; the list is not searched. Otherwise the list is scanned
         * newest first and the first match is updated. In both cases an empty message id is filled
         * from the AIM mid.
         */
        private void replaceMessageWithTargetStatus(List<ImMessage> list, String localId, AIMMessage aimMessage, ImMessage.SendStatus imMessageSendings) {
            if (list == null || aimMessage == null) {
                return;
            }
            ImMessage sendingMessage = mSendingPool.getSendingMessage(localId);
            if (sendingMessage != null) {
                if (sendingMessage instanceof PaasImMessage) {
                    PaasImMessage paasImMessage = (PaasImMessage) sendingMessage;
                    if (paasImMessage.checkSameMessage(aimMessage.getLocalid(), aimMessage.getMid())) {
                        sendingMessage.setSendStatus(imMessageSendings);
                        paasImMessage.setMessage(aimMessage);
                        // The id is filled only when empty, so an existing id is never
                        // overwritten.
                        if (TextUtils.isEmpty(paasImMessage.getId())) {
                            paasImMessage.setId(aimMessage.getMid());
                        }
                    }
                }
            } else {
                for (int j = list.size() - 1; j >= 0; j--) {
                    ImMessage item = list.get(j);
                    if (item instanceof PaasImMessage) {
                        PaasImMessage mm = (PaasImMessage) item;
                        if (mm.checkSameMessage(aimMessage.getLocalid(), aimMessage.getMid())) {
                            mm.setMessage(aimMessage);
                            item.setSendStatus(imMessageSendings);
                            if (TextUtils.isEmpty(mm.getId())) {
                                mm.setId(aimMessage.getMid());
                            }
                            break;
                        }
                    }
                }
            }
        }

        /**
         * When a send finishes and the conversation's list is still empty, adds the converted
         * message as its first entry and tries to store the list. A non-empty list is left
         * untouched, so this acts only for the very first message.
         */
        private void updateCurrentMessagesWhenFirstSend(String cId, @NonNull ArrayList<ImMessage> list, AIMMessage aimMessage) {
            if (list.isEmpty()) {
                ImMessage imMessage = PaasMessageUtils.convertMessageByAIM(mDTImCore.getAliId(), aimMessage);
                list.add(imMessage);
                //这里会保存最先发送的
                updateCurrentMessages(cId, list);
            }
        }

        /**
         * Refreshes extension data for every listened conversation. updateAllLoadMessagesExt
         * patches the cached messages in place, and notifyUpdateMessagesExt posts one type-7
         * update per message whose cid matches. The whole batch goes to each conversation; the cid
         * filter happens inside notifyUpdateMessagesExt.
         */
        @Override
        public void onMsgExtensionChanged(ArrayList<AIMMessage> list) {
            if (ImLog.debug()) {
                ImLog.dMsg(TAG, "onMsgExtensionChanged. size=" + ((list != null) ? list.size() : -1));
            }
            if (list == null || list.isEmpty() || mMessageUpdateListenerMap.isEmpty()) {
                return;
            }
            for (String cId : mMessageUpdateListenerMap.keySet()) {
                if (cId != null) {
                    updateAllLoadMessagesExt(cId, list);
                    notifyUpdateMessagesExt(cId, list);
                }
            }
        }

        /**
         * Local extension changes are only logged.
         */
        @Override
        public void onMsgLocalExtensionChanged(ArrayList<AIMMessage> list) {
            if (ImLog.debug()) {
                ImLog.dMsg(TAG, "onMsgLocalExtensionChanged. size=" + ((list != null) ? list.size() : -1));
            }
        }

        /**
         * Read status changes are only logged here.
         */
        @Override
        public void onMsgReadStatusChanged(ArrayList<AIMMessage> list) {
            if (ImLog.debug()) {
                ImLog.dMsg(TAG, "onMsgReadStatusChanged. size=" + ((list != null) ? list.size() : -1));
            }
        }

        /**
         * Rewrites recalled messages in each listened conversation. For every batch message
         * flagged as recalled, the newest matching cached message gets its recall type set and its
         * element replaced by the recall element. Listeners of every listened conversation are
         * then notified, even when nothing in their list matched.
         */
        @Override
        public void onMsgRecalled(ArrayList<AIMMessage> list) {
            if (ImLog.debug()) {
                ImLog.dMsg(TAG, "onMsgRecalled. size=" + ((list != null) ? list.size() : -1));
            }
            if (list == null || list.isEmpty() || mMessageUpdateListenerMap.isEmpty()) {
                return;
            }
            for (String cId : mMessageUpdateListenerMap.keySet()) {
                // Without a cached list, a temporary empty list is used and not stored, so
                // listeners still receive an empty list.
                List<ImMessage> oldList = getAllLoadMessages(cId);
                if (oldList == null) {
                    oldList = new ArrayList<>();
                }
                for (AIMMessage aimMessage : list) {
                    // Batch messages not flagged as recalled are skipped.
                    if (aimMessage.getIsRecall()) {
                        for (int i = oldList.size() - 1; i >= 0; i--) {
                            ImMessage item = oldList.get(i);
                            if (item instanceof PaasImMessage) {
                                PaasImMessage mm = (PaasImMessage) item;
                                if (mm.checkSameMessage(aimMessage.getLocalid(), aimMessage.getMid())) {
                                    mm.setRecallType(PaasMessageUtils.convertRecallType(aimMessage));
                                    mm.setMessageElement(PaasMessageUtils.convertRecallMessage(aimMessage));
                                    break;
                                }
                            }
                        }
                    }
                }
                List<MessageChangeListener> messageChangeListeners = mMessageUpdateListenerMap.get(cId);
                if (messageChangeListeners != null) {
                    List<ImMessage> finalOldList = oldList;
                    mUiHandler.post(() -> {
                        for (MessageChangeListener listener : messageChangeListeners) {
                            listener.onMessageUpdate(finalOldList);
                        }
                    });
                }
            }
        }

        /**
         * Upload progress is only logged here. Senders get progress through the onProgress of
         * their send listeners.
         */
        @Override
        public void onMsgSendMediaProgressChanged(AIMMsgSendMediaProgress aimMsgSendMediaProgress) {

            if (ImLog.debug()) {
                ImLog.dMsg(TAG, "onMsgSendMediaProgressChanged. ");
            }
        }

        /**
         * Applies send-status changes to the cached lists under mSendLocker. For each listened
         * conversation, the batch messages of that cid are handled by status: sending adds new
         * messages or updates pooled ones, while success and failure update the local copy and
         * finish or drop the pool entry. Other statuses change nothing. Every listener of the
         * conversation then gets the list posted, even if the batch held none of its messages.
         */
        @Override
        public void onMsgStatusChanged(ArrayList<AIMMessage> arrayList) {
            if (ImLog.debug()) {
                ImLog.dMsg(TAG, "onMsgStatusChanged. size=" + ((arrayList != null) ? arrayList.size() : -1));
            }
            // A null batch returns at once. An empty batch still posts the cached list to every
            // listener.
            if (arrayList == null) {
                return;
            }
            synchronized (mSendLocker) {
                for (String cId : mMessageUpdateListenerMap.keySet()) {
                    // A listened conversation without a cache first gets an empty list put in the
                    // map, so the messages appended below are kept.
                    ArrayList<ImMessage> list = getAllLoadMessages(cId);
                    if (list == null) {
                        list = new ArrayList<>();
                        mMessagesListMap.put(cId, list);
                    }
                    for (AIMMessage aimMessage : arrayList) {
                        if (!TextUtils.equals(cId, aimMessage.getCid())) {
                            continue;
                        }
                        AIMMsgSendStatus status = aimMessage.getStatus();
                        String localId = aimMessage.getLocalid();
                        int msgType = PaasMessageUtils.getMsgType(aimMessage);

                        if (status == AIMMsgSendStatus.SEND_STATUS_SENDING) {
                            // A message already in the pool is only updated; one seen for the
                            // first time is converted and appended. Repeated sending events
                            // therefore add no duplicates.
                            if (mSendingPool.isInSendingPool(localId)) {
                                replaceMessageWithTargetStatus(list, localId, aimMessage, ImMessage.SendStatus._SEND_ING);
                            } else {
                                ImMessage imMessage = PaasMessageUtils.convertMessageByAIM(mDTImCore.getAliId(), aimMessage);
                                list.add(imMessage);
                                // Local-only messages are not tracked in the pool, and the list is
                                // put into the map again. Other new messages are pooled under
                                // their local id, so success or failure finds this object.
                                if (HermesAtmUtils.isLocalAIMMessage(aimMessage)) {
                                    mMessagesListMap.put(cId, list);
                                } else {
                                    mSendingPool.addMessageIntoSendingPool(localId, imMessage);
                                }
                            }
                        } else if (status == AIMMsgSendStatus.SEND_STATUS_SENT_SUCCESS) {
                            replaceMessageWithTargetStatus(list, localId, aimMessage, ImMessage.SendStatus._SEND_SUCCESS);
                            mSendingPool.markMessageSendingFinished(localId, true, msgType);
                            // If the list is still empty, for example when the message was neither
                            // pooled nor cached, the sent message becomes the conversation's first
                            // entry.
                            updateCurrentMessagesWhenFirstSend(cId, list, aimMessage);
                        } else if (status == AIMMsgSendStatus.SEND_STATUS_SEND_FAIL) {
                            replaceMessageWithTargetStatus(list, localId, aimMessage, ImMessage.SendStatus._SEND_FAILED);
                            // On failure the pool entry is removed rather than finished, and a
                            // later resend adds it again.
                            mSendingPool.removeFromSendingPool(localId);
                            updateCurrentMessagesWhenFirstSend(cId, list, aimMessage);
                        }
                    }
                    List<MessageChangeListener> messageChangeListenerList = mMessageUpdateListenerMap.get(cId);

                    if (messageChangeListenerList != null && messageChangeListenerList.size() > 0) {
                        ArrayList<ImMessage> finalList = list;
                        // There is one post per listener, and each carries the same live list.
                        for (MessageChangeListener listener : new ArrayList<>(messageChangeListenerList)) {
                            mUiHandler.post(() -> listener.onMessageUpdate(finalList));
                        }
                    }
                }
            }

        }

        /**
         * Marks messages as read in a snapshot of the cached list. The snapshot holds the same
         * objects, so the cached messages change too. Then, for each batch message whose cid is
         * this conversation, all its listeners get the snapshot posted; a batch with three
         * messages of one cid posts three times.
         */
        @Override
        public void onMsgUnreadCountChanged(ArrayList<AIMMessage> list) {
            if (ImLog.debug()) {
                ImLog.dMsg(TAG, "onMsgUnreadCountChanged. size=" + ((list != null) ? list.size() : -1));
            }

            if (list == null || list.isEmpty() || mMessageUpdateListenerMap.isEmpty()) {
                return;
            }
            for (String cId : mMessageUpdateListenerMap.keySet()) {
                ArrayList<ImMessage> msgList = getAllLoadMessages(cId);
                // A missing cache gives an empty snapshot, so listeners may receive an empty list.
                List<ImMessage> finalMsgList = msgList != null ? new ArrayList<>(msgList) : new ArrayList<>();
                for (AIMMessage aimMessage : list) {
                    for (int i = finalMsgList.size() - 1; i >= 0; i--) {
                        ImMessage imMessage = finalMsgList.get(i);
                        if (imMessage instanceof PaasImMessage) {
                            if (((PaasImMessage) imMessage).checkSameMessage(aimMessage.getLocalid(), aimMessage.getMid())) {
                                imMessage.setReadStatus(ImMessage.ReadStatus._READ);
                                break;
                            }
                        }
                    }
                }
                for (AIMMessage aimMessage : list) {
                    if (cId != null && cId.equals(aimMessage.getCid())) {
                        List<MessageChangeListener> listeners = mMessageUpdateListenerMap.get(cId);
                        if (listeners != null && listeners.size() > 0) {
                            List<MessageChangeListener> finalListeners = new ArrayList<>(listeners);
                            mUiHandler.post(() -> {
                                for (MessageChangeListener listener : finalListeners) {
                                    if (listener != null) {
                                        listener.onMessageUpdate(finalMsgList);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }

        /**
         * User extension changes are only logged.
         */
        @Override
        public void onMsgUserExtensionChanged(ArrayList<AIMMessage> list) {
            if (ImLog.debug()) {
                ImLog.dMsg(TAG, "onMsgUserExtensionChanged. size=" + ((list != null) ? list.size() : -1));
            }
        }
    }

    /**
     * Posts one type-7 update per message in list whose cid equals cId. Each update carries a
     * lightweight message from convertExtUpdatedSimpleMessage, not the cached object. Nothing is
     * posted when the conversation has no listeners.
     */
    public void notifyUpdateMessagesExt(@NonNull String cId, @NonNull ArrayList<AIMMessage> list) {
        final List<MessageChangeListener> messageChangeListenerList = mMessageUpdateListenerMap.get(cId);
        if (messageChangeListenerList != null && !messageChangeListenerList.isEmpty()) {
            for (AIMMessage aimMessage : list) {
                if (TextUtils.equals(cId, aimMessage.getCid())) {
                    final ImMessage imMessage = convertExtUpdatedSimpleMessage(aimMessage);
                    mUiHandler.post(() -> {
                        for (MessageChangeListener listener : new ArrayList<>(messageChangeListenerList)) {
                            // 7: message extension updated
                            listener.onMessageUpdate(imMessage, 7);
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds a new PaasImMessage that carries only what an extension update needs: an element
     * whose extra info is parsed from the AIM extension, the AIM message itself, and its mid,
     * local id and cid. This object is never put into the cache.
     */
    @NonNull
    @VisibleForTesting
    public ImMessage convertExtUpdatedSimpleMessage(@NonNull AIMMessage aimMessage) {
        final PaasImMessage imMessage = new PaasImMessage();
        ImMessageElement element = new AtmMessageElement();
        imMessage.setMessageElement(element);

        element.setExtraInfo(IcbuMessageExtraInfo.newInstance(aimMessage.getExtension()));

        imMessage.setMessage(aimMessage);
        imMessage.setId(aimMessage.mid);
        imMessage.setClientId(aimMessage.localid);
        imMessage.setConversationId(aimMessage.getCid());
        return imMessage;
    }

    /**
     * Adapts the MessageSendCallback to forwardMessageWithCallback; a null callback is passed on
     * as null. Success and error both report the original message, not the result object.
     */
    @Override
    public void forwardMessage(ImMessage message, ImTarget target, MessageSendCallback callback, @Nullable TrackFrom trackFrom) {
        forwardMessageWithCallback(message, target, callback == null ? null : new ImCallback<ImMessage>() {
            @Override
            public void onError(Throwable throwable, String s) {
                callback.onSendMsgError(message, throwable, s);
            }

            @Override
            public void onProgress(int progress) {
                callback.onProgress(message, progress);
            }

            @Override
            public void onSuccess(ImMessage result) {
                callback.onSendMsgSuccess(message);
            }
        }, trackFrom);
    }

    /**
     * Starts a forward trace and forwards the message to target. If the target has a cId, a
     * message without a send message is forwarded by id through forwardMessageInner, while one
     * that already has a send message is sent as is with the forward flag. If the target has no
     * cId, a conversation is created first and the forward continues from its callback.
     */
    @Override
    public void forwardMessageWithCallback(ImMessage imMessage, final ImTarget target, final ImCallback<ImMessage> callback, @Nullable TrackFrom trackFrom) {
        final TrackFrom finalTrack;
        // A TrackFrom passed by the caller gets an extra node rather than being replaced, so the
        // caller's trace continues.
        if (trackFrom == null) {
            finalTrack = new TrackFrom("forwardMessage");
        } else {
            trackFrom.addNode("forwardMessage");
            finalTrack = trackFrom;
        }
        // The span context map is created when missing, so startTrace and the stages below have a
        // map to write into.
        if (finalTrack.getSpanContext() == null) {
            finalTrack.setSpanContext(new HashMap<>());
        }
        FullTrackMonitorInterface.getInstance().startTrace(finalTrack.getSpanContext(), "msg", "forward");
        FullTrackMonitorInterface.getInstance().addTag(finalTrack.getSpanContext(), "cId", target.conversationId);

        if (ImUtils.hasCId(target.conversationId)) {
            MessageFactory.checkAliIdBelongInSingleCId(target);
            PaasImMessage paasImMessage1 = (PaasImMessage) imMessage;
            if (paasImMessage1.getSendMessage() == null) {
                forwardMessageInner(paasImMessage1, target, callback, finalTrack);
            } else {
                // With the forward flag set and no forward request on the message,
                // sendMessageAsNewOrResendMessage sends it through its plain send branch.
                sendMessageAsNewOrResendMessage(imMessage, callback, true, false, finalTrack);
            }
        } else {
            // Creating a conversation needs the conversation service. Without it the forward fails
            // with code -1 and the trace closes as failed.
            if (mDTImCore.getConvService() == null) {
                if (callback != null) {
                    String errorInfo = "forwardMessage convService null. aliId=" + mDTImCore.getAliId() + ",trackFrom=" + String.valueOf(finalTrack);
                    callback.onError(new ImException(-1, errorInfo), errorInfo);
                }
                FullTrackMonitorInterface.getInstance().failTrace(finalTrack.getSpanContext(), "failed", "convService is null");
                ImUtils.monitorUT("ImForwardMessageMonitor", new TrackMap(finalTrack));
                return;
            }
            // The new conversation is built from this account, the target's aliId and chat token,
            // with the trace source as the biz type.
            final ChatCoreParam param = new ChatCoreParam.Builder()
                    .selfAliId(mDTImCore.getAliId())
                    .targetAliId(target.aliId)
                    .chatToken(target.chatToken)
                    .fromBizType(finalTrack.from())
                    .build();
            ImEngine.withAliId(mDTImCore.getAliId()).getImConversationService().createConversation(param, new ImCallback<ImConversation>() {
                @Override
                public void onSuccess(@Nullable ImConversation t) {
                    if (t != null) {
                        //转发消息目标的cid也要更新
                        target.conversationId = t.getId();
                        forwardMessageInner((PaasImMessage) imMessage, target, callback, finalTrack);
                    } else {
                        // A null conversation is reported as an error on the main thread.
                        if (callback != null) {
                            mUiHandler.post(() -> callback.onError(new ImException(-1, "createConversation null"), "createConversation null"));
                        }
                    }
                }

                @Override
                public void onError(Throwable throwable, String errInfo) {
                    FullTrackMonitorInterface.getInstance().failStage(finalTrack.getSpanContext(), "createConv", errInfo);
                    FullTrackMonitorInterface.getInstance().failTrace(finalTrack.getSpanContext(), "failed", errInfo);
                    if (ImLog.debug()) {
                        ImLog.eMsg(TAG, "listConversationByIdentifiers onError: " + errInfo);
                    }
                    if (callback != null) {
                        mUiHandler.post(() -> callback.onError(new ImException(-1, errInfo), errInfo));
                    }
                    ImUtils.monitorUT("ImForwardMessageMonitor", new TrackMap("err", "forwardMsg createConv " + errInfo).addMap(finalTrack));
                }
            }, finalTrack);
        }
    }

    /**
     * Builds an AIM forward request for one message: the source cid comes from the message, the
     * destination cid from the target, the message's server id is the only id, and receivers come
     * from the target. The request is stored on the message so the forward branch of
     * sendMessageAsNewOrResendMessage picks it up.
     */
    @VisibleForTesting
    public void forwardMessageInner(final PaasImMessage imMessage, final ImTarget target, final ImCallback<ImMessage> callback, @NonNull final TrackFrom finalTrack) {
        // Fills in target's self aliId when missing, before receivers are built.
        checkTargetThenCorrect(target);

        ArrayList<String> lists = new ArrayList<>(1);
        lists.add(imMessage.getId());
        ArrayList<String> receivers = MessageFactory.buildReceivers(target);
        final AIMMsgSendForwardMessage sendForwardMessage = DTSendMessageBuilder.createForwardMessage(imMessage.getConversationId(), target.conversationId, lists, receivers);

        imMessage.setSendForwardMessage(sendForwardMessage);

        sendMessageAsNewOrResendMessage(imMessage, callback, true, false, finalTrack);
    }

    /**
     * Sends a one-item batch of biz info to the AIM service without a completion listener. Nothing
     * happens when the service is missing.
     */
    @Override
    public void updateLocalMessagesBizInfo(AIMMsgBizUpdateInfo info) {
        if (mDTImCore.getMsgService() != null) {
            ArrayList<AIMMsgBizUpdateInfo> updateInfos = new ArrayList<>();
            updateInfos.add(info);
            mDTImCore.getMsgService().updateLocalMessagesBizInfo(updateInfos, null);
        }
    }

    /**
     * Recalls a message by cid and server id. Non-Paas messages and a missing service fail
     * immediately. The success path does not call the callback. Instead, only the first recall
     * adds a local system tip to the conversation, and the stored preference plus
     * mFirstRecallCache keep that tip from being added again.
     */
    @Override
    public void recallMessage(ImMessage imMessage, final ImCallback callback) {
        if (!(imMessage instanceof PaasImMessage)) {
            if (callback != null) {
                callback.onError(new IllegalStateException("imMessage null"), "imMessage null");
            }
            return;
        }
        AIMMsgService msgService = mDTImCore.getMsgService();
        if (msgService == null) {
            if (callback != null) {
                String err = "recallMessage msgService null. aliId=" + mDTImCore.getAliId();
                callback.onError(new IllegalStateException(err), err);
            }
            return;
        }
        msgService.recallMessage(imMessage.getConversationId(), imMessage.getId(), new AIMMsgRecallMsgListener() {
            @Override
            public void onSuccess() {
                Context context = SourcingBase.getInstance().getApplicationContext();

                // The preference defaults to true when it was never written, so the first recall
                // shows the tip.
                if (mFirstRecallCache == null) {
                    mFirstRecallCache = PreferenceHelper.getBoolean2(context, "alibaba_first_recall", true);
                }

                // only the first recall inserts a local tip message
                if (mFirstRecallCache) {
                    String desc = context.getString(R.string.atm_recall_msg_limit);
                    ImMessage limitMessage = HermesAtmUtils.createLocalSystemMessage(imMessage.getAuthor(), imMessage.getConversationId(), desc);
                    // The tip goes through sendLocalMessage with no callback.
                    sendLocalMessage(limitMessage, null, new TrackFrom("recallMessage"));
                    PreferenceHelper.putBoolean(context, "alibaba_first_recall", false);
                    mFirstRecallCache = false;
                }
            }

            @Override
            public void onFailure(DPSError dpsError) {
                String errorInfo = dpsError.toString();
                if (ImLog.debug()) {
                    ImLog.eMsg(TAG, "recallMessage. errInfo=" + errorInfo);
                }
                if (callback != null) {
                    callback.onError(new ImException(-1, errorInfo), errorInfo);
                }
                ImUtils.monitorUT("ImRecallMessageMonitor", new TrackMap("err", "recallMsg " + errorInfo));
            }
        });
    }

    /**
     * Merges map into the message's local extension, first in memory through MessageUtils, then in
     * the AIM store keyed by cid and local id. Null arguments or a missing service report an
     * error. The store result is posted to the main thread.
     */
    @Override
    public void updateMessageLocalExt(ImMessage imMessage, HashMap<String, String> map, @Nullable final ImCallback<Boolean> callback) {
        if (imMessage == null || map == null) {
            if (callback != null) {
                callback.onError(new IllegalArgumentException("updateMessageLocalExt message or updateLocalExt must not be null."),
                        "updateMessageLocalExt message or updateLocalExt must not be null.");
            }
            return;
        }
        AIMMsgService msgService = mDTImCore.getMsgService();
        if (msgService == null) {
            String constInfo = "updateMessageLocalExt msgService null. aliId=" + mDTImCore.getAliId();
            if (callback != null) {
                callback.onError(new IllegalStateException(constInfo), constInfo);
            }
            ImUtils.monitorUT("UpdateMessageLocalExtErrorMonitor",
                    new TrackMap("msgId", imMessage.getId())
                            .addMap("msgLocalId", imMessage.getClientId())
                            .addMap("errorInfo", constInfo)
                            .addMap("cid", imMessage.getConversationId()));
            return;
        }

        // Memory is updated before the asynchronous store call, so readers see the new values
        // right away, whatever the store later reports.
        MessageUtils.updateImMessageElementLocalExt(imMessage, map);

        ArrayList<AIMMsgLocalExtensionUpdateInfo> list = new ArrayList<>();
        AIMMsgLocalExtensionUpdateInfo updateInfo = new AIMMsgLocalExtensionUpdateInfo();
        updateInfo.cid = imMessage.getConversationId();
        updateInfo.localid = imMessage.getClientId();
        updateInfo.extension = map;
        list.add(updateInfo);
        msgService.updateLocalExtensionByKey(list, new AIMMsgUpdateLocalExtensionListener() {
            @Override
            public void onFailure(DPSError dpsError) {
                String errorInfo = dpsError.toString();
                if (ImLog.debug()) {
                    ImLog.eMsg(TAG, "updateMessageLocalExt onFailure. map=" + String.valueOf(map) + ",errorInfo=" + errorInfo);
                }
                if (callback != null) {
                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(new ImException(dpsError.code, errorInfo), errorInfo);
                        }
                    });
                }
                ImUtils.monitorUT("UpdateMessageLocalExtFailedMonitor",
                        new TrackMap("msgId", imMessage.getId())
                                .addMap("msgLocalId", imMessage.getClientId())
                                .addMap("cid", imMessage.getConversationId())
                                .addMap("errorInfo", errorInfo));
            }

            @Override
            public void onSuccess() {
                if (ImLog.debug()) {
                    ImLog.dMsg(TAG, "updateMessageLocalExt onSuccess. map=" + String.valueOf(map));
                }
                if (callback != null) {
                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(true);
                        }
                    });
                }
            }
        });
    }

    /**
     * Marks one message as read by its server id; a null message is ignored.
     */
    @Override
    public void markMessageRead(String cId, ImMessage imMessage, ImCallback callback) {
        if (imMessage == null) {
            return;
        }
        markMessageRead(cId, Collections.singletonList(imMessage.getId()), callback);
    }

    /**
     * Looks up a message by cid plus either server id or local id; without a callback nothing
     * happens. Invalid arguments fail at once, and a cache hit returns synchronously on the
     * calling thread. Otherwise the AIM store is queried, by local id when msgId is empty, else by
     * msgId, and store results are posted to the main thread.
     */
    @Override
    public void getMessage(final String msgId, final String localId, final String cId, final ImCallback<ImMessage> callback) {
        if (callback == null) {
            return;
        }
        if (TextUtils.isEmpty(cId) || (TextUtils.isEmpty(msgId) && TextUtils.isEmpty(localId))) {
            boolean isCIdEmpty = TextUtils.isEmpty(cId);
            // An empty cId gives "getMessageArgsEmptyNoCId"; a cId with both ids empty gives
            // "getMessageArgsEmptyNoMsgId".
            String errorInfo = "getMessageArgsEmpty" + (isCIdEmpty ? "NoCId" : "NoMsgId");
            callback.onError(new IllegalStateException(errorInfo), errorInfo);
            if (ImLog.debug()) {
                ImLog.eMsg(TAG, "getMessage args error. self=" + mDTImCore.getAliId() + ",msgId=" + msgId + ",clientId=" + localId + ",cId=" + cId);
            }
            ImUtils.monitorUT("ImGetMessageMonitor", new TrackMap("err", errorInfo));
            return;
        }
        ImMessage saved = getMessageFromMemory(msgId, localId, cId);
        if (saved != null) {
            callback.onSuccess(saved);
            return;
        }
        AIMMsgService msgService = mDTImCore.getMsgService();
        if (msgService == null) {
            String errorInfo = "msgService is null. cId=" + cId + ",aliId=" + mDTImCore.getAliId();
            callback.onError(new IllegalStateException(errorInfo), errorInfo);
            ImUtils.monitorUT("ImGetMessageMonitor", new TrackMap("err", errorInfo));
            return;
        }

        AIMMsgGetMsgListener listener = new AIMMsgGetMsgListener() {

            @Override
            public void onFailure(DPSError dpsError) {
                String errorInfo = dpsError.toString();
                if (ImLog.debug()) {
                    ImLog.eMsg(TAG, "getMessage onError=" + errorInfo + ",isLogin=" + mImEngine.getLoginService().isLogin() + ",selfAliId=" + mDTImCore.getAliId());
                }
                mUiHandler.post(() -> callback.onError(new ImException(-1, errorInfo), errorInfo));
                ImUtils.monitorUT("ImGetMessageMonitor", new TrackMap("err", errorInfo));
            }

            @Override
            public void onSuccess(AIMMessage aimMessage) {
                // The converted message carries no sender user.
                ImMessage retValue = PaasMessageUtils.convertMessageByAIM(mDTImCore.getAliId(), aimMessage, null);
                mUiHandler.post(() -> callback.onSuccess(retValue));
            }
        };

        AIMMsgGetMsgThreadPoolWrapper wrapper = new AIMMsgGetMsgThreadPoolWrapper(listener);
        if (TextUtils.isEmpty(msgId)) {
            msgService.getLocalMessage(cId, localId, wrapper);
        } else {
            msgService.getMessage(cId, msgId, wrapper);
        }
    }

    /**
     * Scans a snapshot of the cached list newest first. When both messageId and the entry's id are
     * non-empty, only an equal id matches. Otherwise client ids are compared, and an empty
     * clientId argument matches an entry with an empty client id. For messageId "m1" and clientId
     * "c1", an entry with id "m1" matches by id, and an entry with no id but client id "c1"
     * matches by client id.
     */
    @VisibleForTesting
    public ImMessage getMessageFromMemory(String messageId, String clientId, String cId) {
        ArrayList<ImMessage> list = getCurrentMessages(cId);
        if (list == null || list.size() <= 0) {
            return null;
        }
        // The loop runs over a copy, so appends to the cached list meanwhile do not disturb it.
        List<ImMessage> tempList = new ArrayList<>(list);
        for (int i = tempList.size() - 1; i >= 0; i--) {
            ImMessage message = tempList.get(i);
            if (message == null) {
                continue;
            }
            if (!TextUtils.isEmpty(messageId) && !TextUtils.isEmpty(message.getId())) {
                if (!TextUtils.isEmpty(messageId) && messageId.equals(message.getId())) {
                    return message;
                }
            } else {
                if ((TextUtils.isEmpty(clientId) && TextUtils.isEmpty(message.getClientId())) || (!TextUtils.isEmpty(clientId) && clientId.equals(message.getClientId()))) {
                    return message;
                }
            }
        }
        return null;
    }

    /**
     * Lists the messages after serverTime for callers that work with raw AIM messages; nothing is
     * converted or cached. The callback gets hasMore, then the createdAt of the first returned
     * message as anchor (-1 when the page is empty), then the list. Without a message service only
     * a monitor event is sent.
     */
    @Override
    public void listNextMessagesForSyncRemote(final String cId, long serverTime, int size, final ImListMessageCallback callback, @NonNull final TrackFrom trackFrom) {
        AIMMsgService msgService = mDTImCore.getMsgService();

        if (msgService == null) {
            String errorInfo = "listNextMessagesForSyncRemote msgService is null. cId=" + cId + ",aliId=" + mDTImCore.getAliId();
            ImUtils.monitorUT("ImGetMessageMonitor", new TrackMap("err", errorInfo));
            return;
        }
        msgService.listNextMsgs(cId, serverTime, size, new AIMMsgListMsgThreadPoolWrapper(new AIMMsgListPreviousMsgsListener() {
            @Override
            public void onFailure(ArrayList<ArrayList<AIMMessage>> arrayList, DPSError dpsError) {
                if (callback != null) {
                    // Errors carry no throwable, only the text of the DPS error.
                    callback.onError(null, String.valueOf(dpsError));
                }
                trackListMsgsForOthers("listNextMessagesForSyncRemote onFailure. ", cId, -1, dpsError.toString(), trackFrom);
            }

            @Override
            public void onSuccess(ArrayList<AIMMessage> list, boolean hasMore) {
                if (callback != null) {
                    if (list != null && list.size() > 0) {
                        callback.onSuccess(hasMore, list.get(0).getCreatedAt(), list);
                    } else {
                        callback.onSuccess(hasMore, -1L, list);
                    }
                }
                int size = list != null ? list.size() : -1;
                trackListMsgsForOthers("listNextMessagesForSyncRemote onSuccess. ", cId, size, null, trackFrom);
            }
        }));

    }

    /**
     * Loads messages newer than serverTime into the cache, from the local store offline and from
     * the remote list otherwise. On success the stage and trace end, dealMessages merges the page
     * as a next page, and both bizTime and the total time are tracked. Failures reach
     * messageResultListener with the DPS code.
     */
    @VisibleForTesting
    public void listNextMessage(final AIMMsgService msgService, final String cId, long serverTime, final boolean isFirstPage, int size, final OnPaasMessageResultListener messageResultListener, @NonNull final TrackFrom trackFrom) {
        // The span context may be null, so every trace call below checks it first.
        final Map spanContext = trackFrom.getSpanContext();
        final long time = SystemClock.elapsedRealtime();
        AIMMsgListNextMsgsListener listener = new AIMMsgListNextMsgsListener() {

            @Override
            public void onSuccess(final ArrayList<AIMMessage> list, boolean hasMore) {
                if (spanContext != null) {
                    FullTrackMonitorInterface.getInstance().endStage(spanContext, "listNextMsgs");
                    FullTrackMonitorInterface.getInstance().endTrace(spanContext);
                }
                long start = SystemClock.elapsedRealtime();
                // 0: next page
                dealMessages(cId, list, 0, isFirstPage, messageResultListener, hasMore, false);
                long end = SystemClock.elapsedRealtime();
                // bizTime covers only dealMessages. timeInterval runs from the request, so it also
                // includes the AIM call.
                long bizTime = end - start;
                long timeInterval = end - time;
                trackImLoadMsg("listNextMessage onSuccess. bizTime=" + bizTime, timeInterval, cId, list.size(), null, trackFrom);
            }

            @Override
            public void onFailure(ArrayList<ArrayList<AIMMessage>> messages, DPSError dpsError) {
                if (spanContext != null) {
                    FullTrackMonitorInterface.getInstance().failStage(spanContext, "listNextMsgs", dpsError.toString());
                    FullTrackMonitorInterface.getInstance().failTrace(spanContext, "failed", dpsError.toString());
                }
                long end = SystemClock.elapsedRealtime();
                long timeInterval = end - time;
                messageResultListener.onError(String.valueOf(dpsError.code), dpsError.toString());
                trackImLoadMsg("listNextMessage onFailure. ", timeInterval, cId, -1, dpsError.toString(), trackFrom);
            }
        };
        AIMMsgListMsgThreadPoolWrapper wrapper = new AIMMsgListMsgThreadPoolWrapper(listener);
        if (spanContext != null) {
            FullTrackMonitorInterface.getInstance().startStage(spanContext, "listNextMsgs");
        }
        // Offline, the local store answers instead, and its page is still cached as a next page.
        if (!ImNetworkUtil.isNetworkConnected()) {
            msgService.listNextLocalMsgs(cId, serverTime, size, wrapper);
        } else {
            msgService.listNextMsgs(cId, serverTime, size, wrapper);
        }
    }


    /**
     * Previous-page twin of listNextMessagesForSyncRemote: it lists raw AIM messages before
     * serverTime without caching, with the first message's createdAt as anchor, or -1 when the
     * page is empty.
     */
    @Override
    public void listPreviousMessagesForSyncRemote(final String cId, long serverTime, int size, final ImListMessageCallback callback, @NonNull final TrackFrom trackFrom) {
        AIMMsgService msgService = mDTImCore.getMsgService();

        if (msgService == null) {
            String errorInfo = "listPreviousMessagesForSyncRemote msgService is null. cId=" + cId + ",aliId=" + mDTImCore.getAliId();
            ImUtils.monitorUT("ImGetMessageMonitor", new TrackMap("err", errorInfo));
            return;
        }
        msgService.listPreviousMsgs(cId, serverTime, size,
                new AIMMsgListMsgThreadPoolWrapper(new AIMMsgListPreviousMsgsListener() {

                    @Override
                    public void onFailure(ArrayList<ArrayList<AIMMessage>> sortedMessages, DPSError dpsError) {
                        if (callback != null) {
                            callback.onError(null, String.valueOf(dpsError));
                        }
                        trackListMsgsForOthers("listPreviousMessagesForSyncRemote onFailure. ", cId, -1, dpsError.toString(), trackFrom);
                    }

                    @Override
                    public void onSuccess(ArrayList<AIMMessage> list, boolean hasMore) {
                        if (callback != null) {
                            if (list != null && list.size() > 0) {
                                callback.onSuccess(hasMore, list.get(0).getCreatedAt(), list);
                            } else {
                                callback.onSuccess(hasMore, -1L, list);
                            }
                        }
                        int size = list != null ? list.size() : -1;
                        trackListMsgsForOthers("listPreviousMessagesForSyncRemote onSuccess. ", cId, size, null, trackFrom);
                    }

                }));
    }

    /**
     * Loads messages older than serverTime into the cache. Offline, the local store answers
     * through the remote wrapper, so its page is cached like a remote page. Online, a first load
     * with the local-load switch on also starts a local query whose page goes straight to the
     * listener uncached. The listener can then receive two results: the local page and the cached
     * remote list.
     */
    @VisibleForTesting
    public void listPreviousMessage(final AIMMsgService msgService, final String cId, long serverTime, final boolean isFirstPage, int size, final OnPaasMessageResultListener messageResultListener, @NonNull final TrackFrom trackFrom) {
        final long time = SystemClock.elapsedRealtime();

        AIMMsgListPreviousMsgsListener listener = new AIMMsgListPreviousMsgsListener() {

            @Override
            public void onSuccess(ArrayList<AIMMessage> list, boolean hasMore) {
                handlerListPreviousMsgSuccess(cId, isFirstPage, messageResultListener, list, hasMore, time, trackFrom, false);
            }

            @Override
            public void onFailure(ArrayList<ArrayList<AIMMessage>> sortedMessages, DPSError dpsError) {
                if (trackFrom.getSpanContext() != null) {
                    FullTrackMonitorInterface.getInstance().failStage(trackFrom.getSpanContext(), "listPreviousMsgs", dpsError.toString());
                    FullTrackMonitorInterface.getInstance().failTrace(trackFrom.getSpanContext(), "failed", dpsError.toString());
                }
                long end = SystemClock.elapsedRealtime();
                long timeInterval = end - time;
                messageResultListener.onError(String.valueOf(dpsError.code), dpsError.toString());

                trackImLoadMsg("listPreviousMessage onFailure. ", timeInterval, cId, -1, dpsError.toString(), trackFrom);
            }
        };
        final AIMMsgListMsgThreadPoolWrapper wrapper = new AIMMsgListMsgThreadPoolWrapper(listener);

        AIMMsgListLocalMsgsListener localMsgsListener = new AIMMsgListLocalMsgsListener() {

            @Override
            public void onSuccess(ArrayList<AIMMessage> list, boolean hasMore) {
                handlerListPreviousMsgSuccess(cId, isFirstPage, messageResultListener, list, hasMore, time, trackFrom, true);
            }

            // A failed local query is only tracked; the listener still waits for the remote
            // result.
            @Override
            public void onFailure(DPSError dpsError) {
                long end = SystemClock.elapsedRealtime();
                long timeInterval = end - time;
                trackImLoadMsg("listPreviousMessagesForLocalParalle onFailure. ", timeInterval, cId, -1, dpsError.toString(), trackFrom);
            }
        };
        final AIMMsgListMsgThreadPoolWrapper localWrapper = new AIMMsgListMsgThreadPoolWrapper(localMsgsListener);

        if (trackFrom.getSpanContext() != null) {
            FullTrackMonitorInterface.getInstance().startStage(trackFrom.getSpanContext(), "listPreviousMsgs");
        }

        // Offline, the method returns after the local query, so no remote call is made.
        if (!ImNetworkUtil.isNetworkConnected()) {
            msgService.listPreviousLocalMsgs(cId, serverTime, size, wrapper);
            return;
        }
        // first load: local messages are loaded in parallel with the remote ones
        if (ImConstants.TRACK_FROM_MSG_FIRST_LOAD.equals(trackFrom.from()) && ImAbUtils.chatLoadLocalWhenFirst()) {
            msgService.listPreviousLocalMsgs(cId, serverTime, size, localWrapper);
        }

        msgService.listPreviousMsgs(cId, serverTime, size, wrapper);
    }

    /**
     * Shared success handler for the local and remote previous-page queries. It ends the stage and
     * trace, merges through dealMessages as a previous page with isLocalMsgs passed on, and tracks
     * bizTime and total time. A null list is tracked with size -1.
     */
    private void handlerListPreviousMsgSuccess(String cId, boolean isFirstPage,
                                               OnPaasMessageResultListener messageResultListener,
                                               final ArrayList<AIMMessage> list, boolean hasMore,
                                               long time, @NonNull final TrackFrom trackFrom, boolean isLocalMsgs) {
        if (trackFrom.getSpanContext() != null) {
            FullTrackMonitorInterface.getInstance().endStage(trackFrom.getSpanContext(), "listPreviousMsgs");
            FullTrackMonitorInterface.getInstance().endTrace(trackFrom.getSpanContext());
        }
        long start = SystemClock.elapsedRealtime();
        // 1: previous page
        dealMessages(cId, list, 1, isFirstPage, messageResultListener, hasMore, isLocalMsgs);
        long end = SystemClock.elapsedRealtime();
        long bizTime = end - start;

        long timeInterval = end - time;
        int size = list != null ? list.size() : -1;
        trackImLoadMsg("listPreviousMessage onSuccess. bizTime=" + bizTime, timeInterval, cId, size, null, trackFrom);
    }

    /**
     * Opens the chat around a search hit. The first load fetches up to 10 messages before a point
     * 1000 ms earlier than the hit time. The second load fetches 20 newer messages from the oldest
     * message found, and only its result reaches the callback. For a hit at 50000 ms the first
     * load uses 49000; if it returns messages starting at 47000, the second starts at 47000. A hit
     * time of 0 means no anchor and uses -1.
     */
    @VisibleForTesting
    public void listSearchMessages(final String cId, final AIMMsgService msgService, MessageAnchor anchor, final ImCallback<ArrayList<ImMessage>> callback, @NonNull final TrackFrom trackFrom) {
        final long specialMsgTime = anchor.getSpecialMsgTime();
        final long finalTime = specialMsgTime == 0 ? -1 : specialMsgTime - 1000L;

        OnPaasMessageResultListener messageResultListener = new OnPaasMessageResultListener() {
            @Override
            public void onError(String errCode, String errMessage) {
                if (callback != null) {
                    callback.onError(new RuntimeException(errCode), errMessage);
                }
            }

            @Override
            public void onMessageResult(ArrayList<ImMessage> messages, boolean hasMore) {
                // Without results, the second load starts from finalTime itself.
                long time = finalTime;
                if (messages != null && !messages.isEmpty()) {
                    time = messages.get(0).getSendTimeInMillisecond();
                }
                // then load the following messages from the oldest one found
                realListMessage(msgService, cId, time, true, 20, 0, new OnPaasMessageResultListener() {
                    @Override
                    public void onError(String errCode, String errMessage) {
                        if (callback != null) {
                            callback.onError(new RuntimeException(errCode), errMessage);
                        }
                    }

                    @Override
                    public void onMessageResult(ArrayList<ImMessage> nextMessages, boolean nextHasMore) {
                        if (callback != null) {
                            callback.onSuccess(nextMessages);
                        }
                    }
                }, trackFrom);
            }
        };

        // Both loads are first pages, so each one replaces the cached list and resets the time
        // window.
        realListMessage(msgService, cId, finalTime, true, 10, 1, messageResultListener, trackFrom);

    }

    /**
     * Pages the normal chat history. It is a first page when no page has been loaded yet or the
     * anchor index is 0, and then starts from -1, the no-anchor value used throughout this class.
     * Later pages continue before mFirstMessageTime, 20 messages each. mFirstMessageTime is a
     * single field of the service, shared by all conversations.
     */
    @VisibleForTesting
    public void listNormalMessages(final String cId, final AIMMsgService msgService, MessageAnchor anchor, @FetchType int fetchType, final ImCallback<ArrayList<ImMessage>> callback, @NonNull final TrackFrom trackFrom) {

        boolean isFirstPage = mFirstMessageTime == null || anchor.getIndex() == 0;

        OnPaasMessageResultListener messageResultListener = new OnPaasMessageResultListener() {
            @Override
            public void onError(String errCode, String errMessage) {
                String messageDesc = errCode + "," + errMessage + "," + String.valueOf(trackFrom);
                if (ImLog.debug()) {
                    ImLog.eMsg(TAG, "listNormalMessages onError. errCode=" + errCode + ",errMsg=" + errMessage + ",trackFrom=" + String.valueOf(trackFrom));
                }
                if (callback != null) {
                    callback.onError(new RuntimeException(errCode), messageDesc);
                }
            }

            @Override
            public void onMessageResult(ArrayList<ImMessage> messages, boolean hasMore) {
                if (ImLog.debug()) {
                    ImLog.dMsg(TAG, "listNormalMessages onMessageResult. HasMore=" + hasMore + ",trackFrom=" + trackFrom + ",MessagesSize=" + (messages != null ? messages.size() : -1));
                }
                if (callback != null) {
                    callback.onSuccess(messages);
                }
            }
        };
        final long realTime = isFirstPage ? -1 : mFirstMessageTime;
        realListMessage(msgService, cId, realTime, isFirstPage, 20, fetchType, messageResultListener, trackFrom);
    }

    /**
     * Fetches up to 20 messages after mLastMessageTime, or from -1 when nothing was loaded, as a
     * next page that is not a first page. They are appended to the cache after de-duplication. A
     * missing service fails the trace and reports an error.
     */
    @Override
    public void loadNewMessage(String cId, final ImCallback<ArrayList<ImMessage>> callback, @Nullable TrackFrom trackFrom) {
        AIMMsgService msgService = mDTImCore.getMsgService();
        TrackFrom finalTrackFrom = trackFrom == null ? new TrackFrom() : trackFrom;
        if (finalTrackFrom.getSpanContext() == null) {
            finalTrackFrom.setSpanContext(new HashMap<>());
        }
        FullTrackMonitorInterface.getInstance().startTrace(finalTrackFrom.getSpanContext(), "msg", "listMsg");
        if (msgService == null) {
            String errorInfo = "listNewMessages msgService null. cId=" + cId + ",selfAliId=" + mDTImCore.getAliId() + String.valueOf(finalTrackFrom);
            if (callback != null) {
                callback.onError(new IllegalStateException(errorInfo), errorInfo);
            }
            ImUtils.monitorUT("ImLoadMsgMonitor", new TrackMap("error", errorInfo).addMap(finalTrackFrom));
            FullTrackMonitorInterface.getInstance().failTrace(finalTrackFrom.getSpanContext(), "failed", errorInfo);
            return;
        }

        final long realTime = mLastMessageTime == null ? -1 : mLastMessageTime;
        OnPaasMessageResultListener messageResultListener = new OnPaasMessageResultListener() {
            @Override
            public void onError(String errCode, String errMessage) {
                if (callback != null) {
                    callback.onError(new ImException(-2, errCode), errMessage);
                }
            }

            @Override
            public void onMessageResult(ArrayList<ImMessage> messages, boolean hasMore) {
                if (callback != null) {
                    callback.onSuccess(messages);
                }
            }
        };
        realListMessage(msgService, cId, realTime, false, 20, 0, messageResultListener, finalTrackFrom);
    }

    /**
     * Same as loadNewMessage, but with the caller's anchor and page size.
     */
    @Override
    public void loadNextMessage(String cId, long serverTime, int size, final ImCallback<ArrayList<ImMessage>> callback,
                                @NonNull TrackFrom trackFrom) {
        AIMMsgService msgService = mDTImCore.getMsgService();
        // trackFrom is annotated non-null, yet a null one is still replaced.
        TrackFrom finalTrackFrom = trackFrom == null ? new TrackFrom() : trackFrom;
        if (finalTrackFrom.getSpanContext() == null) {
            finalTrackFrom.setSpanContext(new HashMap<>());
        }
        FullTrackMonitorInterface.getInstance().startTrace(finalTrackFrom.getSpanContext(), "msg", "listMsg");
        if (msgService == null) {
            String errorInfo = "loadNextMessage msgService null. cId=" + cId + ",selfAliId=" + mDTImCore.getAliId() + String.valueOf(finalTrackFrom);
            if (callback != null) {
                callback.onError(new IllegalStateException(errorInfo), errorInfo);
            }
            ImUtils.monitorUT("ImLoadMsgMonitor", new TrackMap("error", errorInfo).addMap(finalTrackFrom));
            FullTrackMonitorInterface.getInstance().failTrace(finalTrackFrom.getSpanContext(), "failed", errorInfo);
            return;
        }
        OnPaasMessageResultListener messageResultListener = new OnPaasMessageResultListener() {
            @Override
            public void onError(String errCode, String errMessage) {
                if (callback != null) {
                    callback.onError(new ImException(-2, errCode), errMessage);
                }
            }

            @Override
            public void onMessageResult(ArrayList<ImMessage> messages, boolean hasMore) {
                if (callback != null) {
                    callback.onSuccess(messages);
                }
            }
        };
        realListMessage(msgService, cId, serverTime, false, size, 0, messageResultListener, finalTrackFrom);
    }

    /**
     * Fetches the latest size messages (anchor -1) from the remote list, or from the local store
     * offline. It converts them and posts them to the callback without touching the cache. A
     * missing service sends only a monitor event and does not call the callback.
     */
    @Override
    public void listPreviousMessagePure(String cId, int size, @Nullable final OnPaasMessageResultListener callback, @NonNull final TrackFrom trackFrom) {
        AIMMsgService msgService = mDTImCore.getMsgService();

        if (msgService == null) {
            String errorInfo = "listPreviousMessagePure msgService is null. cId=" + cId + ",aliId=" + mDTImCore.getAliId();
            ImUtils.monitorUT("ImGetMessageMonitor", new TrackMap("err", errorInfo));
            return;
        }
        AIMMsgListMsgThreadPoolWrapper wrapper = new AIMMsgListMsgThreadPoolWrapper(new AIMMsgListPreviousMsgsListener() {

            @Override
            public void onFailure(ArrayList<ArrayList<AIMMessage>> sortedMessages, DPSError dpsError) {
                if (callback != null) {
                    callback.onError(String.valueOf(dpsError.code), dpsError.toString());
                }
                trackListMsgsForOthers("listPreviousMessagePure onFailure. ", cId, -1, dpsError.toString(), trackFrom);
            }

            @Override
            public void onSuccess(ArrayList<AIMMessage> data, boolean hasMore) {
                if (callback != null) {
                    final ArrayList<ImMessage> imMessages = PaasMessageUtils.convertMessagesByAIM(mDTImCore.getAliId(), data);
                    mUiHandler.post(() -> callback.onMessageResult(imMessages, hasMore));
                }
                int size = data != null ? data.size() : -1;
                trackListMsgsForOthers("listPreviousMessagePure onSuccess. ", cId, size, null, trackFrom);
            }

        });
        if (!ImNetworkUtil.isNetworkConnected()) {
            msgService.listPreviousLocalMsgs(cId, -1, size, wrapper);
        } else {
            msgService.listPreviousMsgs(cId, -1, size, wrapper);
        }
    }

    /**
     * Starts loading a conversation. With a search hit id, the anchor carries the hit id and time,
     * so listMessages takes the search path, which does not use the fetch type. Otherwise an
     * anchor with index 0 and time 0 loads the first previous page.
     */
    @Override
    public void loadMessageList(String cId, ImConversation imConversation, @Nullable ChatSearchArgs chatSearchArgs, ImCallback<ArrayList<ImMessage>> imCallback, @Nullable TrackFrom trackFrom) {
        MessageAnchor messageAnchor = new MessageAnchor(0);

        if (chatSearchArgs != null && !TextUtils.isEmpty(chatSearchArgs.getMsgId())) {
            messageAnchor.setPaasMsgId(chatSearchArgs.getMsgId());
            messageAnchor.setSpecialMsgTime(chatSearchArgs.getMsgTime());

            listMessages(cId, messageAnchor, 0, imCallback, trackFrom);
        } else {
            messageAnchor.setSpecialMsgTime(0);
            listMessages(cId, messageAnchor, 1, imCallback, trackFrom);
        }
    }

    /**
     * Anchor index 1 marks a later page, so listNormalMessages continues before mFirstMessageTime.
     * It still loads from the newest page when mFirstMessageTime is null.
     */
    @Override
    public void loadMoreMessages(String cId, ImCallback<ArrayList<ImMessage>> imCallback, @Nullable TrackFrom trackFrom) {
        MessageAnchor messageAnchor = new MessageAnchor(1);
        listMessages(cId, messageAnchor, 1, imCallback, trackFrom);
    }

    /**
     * Common entry point for loading. It sets up the trace, fails on the main thread when the
     * message service is missing, then dispatches on the anchor: no paas message id means normal
     * paging, otherwise the load centres on a search hit.
     */
    @VisibleForTesting
    public void listMessages(final String cId, MessageAnchor anchor, @FetchType int fetchType, final ImCallback<ArrayList<ImMessage>> callback, @Nullable TrackFrom trackFrom) {
        TrackFrom finalTrackFrom = trackFrom == null ? new TrackFrom("listMessages") : trackFrom;
        if (finalTrackFrom.getSpanContext() == null) {
            finalTrackFrom.setSpanContext(new HashMap<>());
        }
        FullTrackMonitorInterface.getInstance().startTrace(finalTrackFrom.getSpanContext(), "msg", "listMsg");
        AIMMsgService msgService = mDTImCore.getMsgService();
        if (msgService == null) {
            String errorMsg = "listMessages msgService null. cId=" + cId + ",imCoreId=" + mDTImCore.getAliId() + ",engineId=" + mImEngine.getAliId() + ",trackFrom=" + finalTrackFrom;
            if (callback != null) {
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(new IllegalStateException(errorMsg), errorMsg);
                    }
                });
            }
            ImLog.tlogMsg(TAG, errorMsg);
            ImUtils.monitorUT("ImLoadMsgMonitor", new TrackMap("error", errorMsg).addMap(finalTrackFrom).addMap("imCoreId", mDTImCore.getAliId()).addMap("engineId", mImEngine.getAliId()));
            FullTrackMonitorInterface.getInstance().failTrace(finalTrackFrom.getSpanContext(), "failed", errorMsg);
            return;
        }
        //目前都是 搜索和普通会话
        if (TextUtils.isEmpty(anchor.getPaasMsgId())) {
            //普通会话分页加载
            listNormalMessages(cId, msgService, anchor, fetchType, callback, finalTrackFrom);
        } else {
            //搜索 加载
            listSearchMessages(cId, msgService, anchor, callback, finalTrackFrom);
        }
    }

    /**
     * Single funnel for all cached loads. It clears mHasOnDataClear so the coming first page may
     * wipe the cache once, then picks the previous or next listing.
     */
    @VisibleForTesting
    public void realListMessage(AIMMsgService msgService, String cId, long serverTime, final boolean isFirstPage, int size, @FetchType int fetchType, OnPaasMessageResultListener messageResultListener, @NonNull final TrackFrom trackFrom) {
        mHasOnDataClear = false;
        // 1: previous page, otherwise next page
        if (fetchType == 1) {
            listPreviousMessage(msgService, cId, serverTime, isFirstPage, size, messageResultListener, trackFrom);
        } else {
            listNextMessage(msgService, cId, serverTime, isFirstPage, size, messageResultListener, trackFrom);
        }
    }

    /**
     * Always writes a log line, but sends a monitor event only when the load failed or took over
     * 3000 ms. Error and slow gives "LoadMsgErrorAndCostToLong", error alone "ReallyLoadMsgError",
     * slow alone "ReallyLoadMsgCostToLong". Exactly 3000 ms does not count as slow; 3500 ms with
     * no error reports the slow case.
     */
    @VisibleForTesting
    public void trackImLoadMsg(String prefix, long costTime, String cId, int size, String error, TrackFrom trackFrom) {
        String trackCase = null;
        boolean isLoadMsgCostTooLong = costTime > 3000;
        boolean hasException = error != null;
        if (hasException) {
            trackCase = isLoadMsgCostTooLong ? "LoadMsgErrorAndCostToLong" : "ReallyLoadMsgError";
        } else if (isLoadMsgCostTooLong) {
            trackCase = "ReallyLoadMsgCostToLong";
        }
        ImLog.tlogMsg(TAG, prefix + ". cId=" + cId + ",size=" + size + ",time=" + costTime + ",error=" + error + ",trackCase=" + trackCase);
        if (isLoadMsgCostTooLong || hasException) {
            TrackMap trackMap = new TrackMap("trackCase", trackCase)
                    .addMap("postTime", costTime)
                    .addMap("cId", cId)
                    .addMap("size", size)
                    .addMap("error", error)
                    .addMap("prefix", prefix)
                    .addMap("tooSlow", isLoadMsgCostTooLong)
                    .addMap(trackFrom);
            // slow loads also record the preload configuration
            if (isLoadMsgCostTooLong) {
                trackMap.addMap("isOptimizeEnable", PreLoadUtil.isOptimizeEnable())
                        .addMap("isOpenChatPreLoad", PreLoadUtil.isOpenChatPreLoad())
                        .addMap("isOpenRecommendPreLoad", PreLoadUtil.isOpenRecommendPreLoad())
                        .addMap("isOpenTradeProcessPreLoad", PreLoadUtil.isOpenTradeProcessPreLoad())
                        .addMap("isOpenThumbnailPreLoad", PreLoadUtil.isOpenThumbnailPreLoad())
                        .addMap("isEnableThumbnailWebp", PreLoadUtil.isEnableThumbnailWebp())
                        .addMap("preLoadMessageDelay", PreLoadUtil.getPreLoadMessageDelay())
                        .addMap("preLoadConversationCount", PreLoadUtil.getPreLoadConversationCount())
                        .addMap("preLoadMsgCount", PreLoadUtil.getPreLoadMsgCount());
            }
            ImUtils.monitorUT("ImLoadMsgMonitor", trackMap);
        }
    }

    @VisibleForTesting
    public void trackListMsgsForOthers(String prefix, String cId, int size, String error, TrackFrom trackFrom) {
        if (error != null) {//出现错误的才统计，成功的不统计
            TrackMap trackMap = new TrackMap("trackCase", "LoadMsgForOthers")
                    .addMap("cId", cId)
                    .addMap("size", size)
                    .addMap("error", error)
                    .addMap("prefix", prefix)
                    .addMap(trackFrom);
            ImUtils.monitorUT("ImLoadMsgMonitor", trackMap);
        }
    }

    /**
     * Loads the next older page for continuous scrolling without using the cache. The anchor is
     * the createdAt of the first message in args.getAllData() when that message is a PaasImMessage
     * with an AIM message; otherwise it is -1. The page is converted and, when earlier data
     * exists, filtered against it with removeDuplicatePrevious. An empty page returns only
     * hasMore.
     */
    @Override
    public void loadMessagesContinuously(LoadMessageArgs args, ImCallback<LoadMessageResult> callback) {
        AIMMsgService paasMsgService = mDTImCore.getMsgService();
        if (paasMsgService == null) {
            String errorInfo = "loadMessagesContinuously msgService null. args=" + args + ",selfAliId=" + mDTImCore.getAliId();
            // Here the callback is required, and the missing-service error is reported
            // synchronously.
            callback.onError(new IllegalStateException(errorInfo), errorInfo);
            ImUtils.monitorUT("loadMessagesContinuouslyMonitor", new TrackMap("error", errorInfo));
            return;
        }
        List<ImMessage> allData = args.getAllData();

        int allDataSize = allData.size();

        long serverTime = -1L;

        // Any other kind of first element leaves the anchor at -1.
        if (allDataSize > 0) {
            ImMessage first = allData.get(0);
            if (first instanceof PaasImMessage) {
                PaasImMessage paasImMessage = (PaasImMessage) first;
                if (paasImMessage.getMessage() != null) {
                    serverTime = paasImMessage.getMessage().createdAt;
                }
            }
        }
        final long beginTime = SystemClock.elapsedRealtime();
        AIMMsgListMsgThreadPoolWrapper wrapper = new AIMMsgListMsgThreadPoolWrapper(new AIMMsgListPreviousMsgsListener() {
            @Override
            public void onFailure(ArrayList<ArrayList<AIMMessage>> sortedMessages, DPSError dpsError) {
                long costTime = SystemClock.elapsedRealtime() - beginTime;
                String errorInfo = "loadMessagesContinuously onFailure. args=" + String.valueOf(args) + ",selfAliId=" + mDTImCore.getAliId() + dpsError;
                callback.onError(new IllegalStateException(errorInfo), errorInfo);
                ImUtils.monitorUT("loadMessagesContinuouslyMonitor", new TrackMap("case", "onFailure").addMap("costTime", costTime));
            }

            @Override
            public void onSuccess(ArrayList<AIMMessage> data, boolean hasMore) {
                long costTime = SystemClock.elapsedRealtime() - beginTime;
                int size = data != null ? data.size() : -1;
                if (ImLog.debug()) {
                    ImLog.dMsg(TAG, "loadMessagesContinuously. args=" + String.valueOf(args) + ",hasMore=" + hasMore + ",AIMMessagesSize=" + size);
                }
                LoadMessageResult loadMessageResult = new LoadMessageResult();
                loadMessageResult.setHasMore(hasMore);
                // A null page (size -1) and an empty page both end here with no page data set.
                if (size <= 0) {
                    mUiHandler.post(() -> callback.onSuccess(loadMessageResult));
                    return;
                }
                ArrayList<ImMessage> dataList = PaasMessageUtils.convertMessagesByAIM(mDTImCore.getAliId(), data);

                if (allData.size() > 0) {
                    loadMessageResult.setPageData(MessageUtils.removeDuplicatePrevious(allData, dataList));
                } else {
                    loadMessageResult.setPageData(dataList);
                }
                mUiHandler.post(() -> callback.onSuccess(loadMessageResult));
                ImUtils.monitorUT("loadMessagesAutoMonitor", new TrackMap("case", "onSuccess").addMap("size", size).addMap("costTime", costTime));
            }
        });
        //如果是有网调用接口，没网调用本地接口
        if (ImNetworkUtil.isNetworkConnected()) {
            paasMsgService.listPreviousMsgs(args.getCId(), serverTime, args.getPageSize(), wrapper);
        } else {
            paasMsgService.listPreviousLocalMsgs(args.getCId(), serverTime, args.getPageSize(), wrapper);
        }
    }

    /**
     * Merges one AIM page into the conversation's cache and reports the result. Local pages are
     * converted and posted without caching. Otherwise the merge works on a copy of the cached
     * list. An empty page reports the old cached list, which may be null. A first page drops the
     * old content once per load and empties the sending pool. A next page is appended after
     * removeDuplicateNext, a previous page prepended after removeDuplicatePrevious. The copy then
     * replaces the cached list and is posted.
     */
    @VisibleForTesting
    public void dealMessages(final String cId, final ArrayList<AIMMessage> messages, @FetchType int fetchType, final boolean isFirstPage, final OnPaasMessageResultListener messageResultListener, final boolean hasMore, final boolean isLocalMsgs) {
        if (isLocalMsgs) {
            if (messageResultListener != null) {
                // local messages are only returned to the caller, not cached
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ImLog.debug()) {
                            ImLog.eMsg(TAG, "dealMessages localParallelForFirstPage. AIMSize=" + (messages != null ? messages.size() : -1) + ",AIMLast=" + (messages != null && messages.size() > 0 ? messages.get(messages.size() - 1).content.textContent : "NULL"));
                        }

                        ArrayList<ImMessage> dataList = PaasMessageUtils.convertMessagesByAIM(mDTImCore.getAliId(), messages, null);

                        messageResultListener.onMessageResult(dataList, hasMore);
                    }
                });
            }
            return;
        }
        // -1 marks a null page, which takes the empty-page path just like a zero-size page.
        final int messageSize = messages != null ? messages.size() : -1;
        ArrayList<ImMessage> originList = mMessagesListMap.get(cId);
        ArrayList<ImMessage> allList;
        if (originList == null) {
            allList = new ArrayList<>(20);
        } else {
            // The merge works on this copy; the cached list is swapped for it only at the end.
            allList = new ArrayList<>(originList);
        }
        final ArrayList<ImMessage> finalAllList = allList;
        final ArrayList<ImMessage> finalOriginList = originList;

        if (messageSize <= 0) {
            if (messageResultListener != null) {
                mUiHandler.post(() -> messageResultListener.onMessageResult(finalOriginList, hasMore));
            }
            return;
        }
        // Index 0 is taken as the window start and the last index as the window end. A first page
        // sets both ends; a later previous page moves only mFirstMessageTime, and a later next
        // page only mLastMessageTime. For a first previous page with createdAt 100..900, first
        // becomes 100 and last 900; a next page of 1000..1200 then sets last to 1200.
        if (fetchType == 1 && isFirstPage) {
            mFirstMessageTime = messages.get(0).createdAt;
            mLastMessageTime = messages.get(messageSize - 1).createdAt;
        } else if (fetchType == 1) {

            mFirstMessageTime = messages.get(0).createdAt;
        } else if (isFirstPage) {
            mFirstMessageTime = messages.get(0).createdAt;
            mLastMessageTime = messages.get(messageSize - 1).createdAt;
        } else {
            mLastMessageTime = messages.get(messageSize - 1).createdAt;
        }
        recordMockDataBeforeConvert(messages);
        List<ImMessage> pageList = PaasMessageUtils.convertMessagesByAIM(mDTImCore.getAliId(), messages, null);
        recordMockDataAfterConvert(pageList);

        if (ImLog.debug()) {
            ImLog.dMsg(TAG, "dealMessages convert. cId=" + cId + ",pageListSize=" + pageList.size());
        }

        // Only the first dealMessages of a load clears old content. A second first-page result of
        // the same load merges instead.
        if (isFirstPage && !finalAllList.isEmpty() && !mHasOnDataClear) {
            finalAllList.clear();
            mHasOnDataClear = true;
            mSendingPool.clearPool();
        }
        if (finalAllList.isEmpty()) {
            finalAllList.addAll(pageList);
        } else if (fetchType == 0) {
            List<ImMessage> realList = MessageUtils.removeDuplicateNext(finalAllList, pageList);
            if (realList.size() > 0) {
                finalAllList.addAll(realList);
            }
        } else {
            // 历史消息的加载,会出现重复,需要进行消息的校验
            List<ImMessage> realList = MessageUtils.removeDuplicatePrevious(finalAllList, pageList);
            if (realList.size() > 0) {
                finalAllList.addAll(0, realList);
            }
        }


        // This replaces the list object. References handed out earlier still point to the old
        // list.
        mMessagesListMap.put(cId, finalAllList);
        if (messageResultListener != null) {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (ImLog.debug()) {
                        ImLog.eMsg(TAG, "dealMessages. AIMSize=" + messageSize + ",AIMLast=" + messages.get(messageSize - 1).content.textContent.text + ",MapSize=" +
                                (finalOriginList != null ? finalOriginList.size() : -1) +
                                ",MapLast=" + (finalOriginList != null && finalOriginList.size() > 0 ? finalOriginList.get(finalOriginList.size() - 1).getMessageElement().content() : "NULL") +
                                ",AllDataSize=" + finalAllList.size() + ",AllDataLast=" + (finalAllList.size() > 0 ? finalAllList.get(finalAllList.size() - 1).getMessageElement().content() : "NULL"));
                    }
                    messageResultListener.onMessageResult(finalAllList, hasMore);
                }
            });
        }
    }

    /**
     * Turns a DPS send error into a toast, an ImException for the callback and a monitor event.
     * The two listed codes use a fixed resource text with key "SendMsgFailByConvStatus". Any other
     * error uses its reason as a string-resource key, and an empty lookup means no toast. The
     * toast and callback run on the main thread, and the trace fails with the key.
     */
    @VisibleForTesting
    public void dealSendMessageFailure(ImMessage originImMessage, DPSError dpsError, ImCallback<ImMessage> callback, TrackFrom trackFrom) {
        Map<String, String> spanContext = null;
        if (trackFrom != null) {
            trackFrom.addNode("dealSendMessageFailure");
            spanContext = trackFrom.getSpanContext();
        }
        if (ImLog.debug()) {
            boolean login = mImEngine.getLoginService().isLogin();
            boolean kickOffed = mImEngine.getLoginService().isKickOff();
            ImLog.eMsg(TAG, "dealSendMessageFailure. ,isLogin=" + login + ",isKickOff=" + kickOffed + ",trackFrom=" + String.valueOf(trackFrom) + ",dpsError=" + dpsError);
        }
        final String tipsKey;
        final String value;
        if (dpsError.code == 400400001 || dpsError.code == 400200003) {
            value = SourcingBase.getInstance().getApplicationContext().getString(R.string.aliyw_tribe_not_in_tribe);
            tipsKey = "SendMsgFailByConvStatus";
        } else {
            tipsKey = dpsError.getReason();
            value = MessageUtils.getResString(SourcingBase.getInstance().getApplicationContext(), tipsKey);
        }
        if (spanContext != null) {
            FullTrackMonitorInterface.getInstance().failTrace(spanContext, "failed", tipsKey);
        }
        mUiHandler.post(() -> {
            if (!TextUtils.isEmpty(value)) {
                ToastCompat.showToastMessage(SourcingBase.getInstance().getApplicationContext(), value, 1);
            }
            if (callback != null) {
                callback.onError(new ImException(String.valueOf(dpsError.getCode()), dpsError.toString(), tipsKey), dpsError.toString());
            }
        });

        // The monitor event name shows whether a user-facing text was found.
        String tipsEvent = "SendFailedSecurityNotifyNoValue";
        if (!TextUtils.isEmpty(value)) {
            tipsEvent = "SendFailedSecurityNotify";
        }
        ImUtils.monitorUT("ImSendMsgErrorMonitor", new TrackMap("tipsEvent", tipsEvent)
                .addMap(trackFrom)
                .addMap("dpsErrorInfo", dpsError.toString())
                .addMap("dpsErrorCode", dpsError.code)
                .addMap("selfId", mDTImCore.getAliId())
                .addMap("tipsKey", tipsKey)
                .addMap("tipsValue", value)
                .addMap("cId", originImMessage != null ? originImMessage.getConversationId() : "NoCId")
                .addMap("msgId", originImMessage != null ? originImMessage.getId() : "NoMsgId")
                .addMap("foreground", SysUtil.isForeground()));
    }

    /**
     * Checks and repairs the scene info in an outgoing message's extension. Local messages and
     * messages without a send message pass. A missing extension is replaced by defaults from
     * trackFrom and the check fails. A missing entrance source is filled from trackFrom. Empty
     * client info is filled with the scene version and the check fails. Otherwise the check passes
     * only if client info contains either Android marker.
     */
    @VisibleForTesting
    public boolean checkSceneAppVer(PaasImMessage paasImMessage, @Nullable TrackFrom trackFrom) {
        if (paasImMessage.isLocalMsg()) {
            return true;//本地消息
        }
        AIMMsgSendMessage sendMessage = paasImMessage.getSendMessage();
        if (sendMessage == null) {
            return true;
        }
        HashMap<String, String> ext = sendMessage.getExtension();
        if (ext == null) {
            if (ImLog.debug()) {
                ImLog.eMsg(TAG, "checkSceneAppVer. extension null");
            }
            // The defaults are built from trackFrom, yet the method still reports failure after
            // setting them.
            sendMessage.extension = MessageUtils.buildMsgExtInfoDefault(trackFrom).toMap();
            return false;
        }
        IcbuMessageExtraInfo extraInfo = IcbuMessageExtraInfo.newInstance(ext);
        // 没有来源时补上来源
        if (trackFrom != null && trackFrom.from() != null && TextUtils.isEmpty(extraInfo.getBasicMessageInfo().getEntranceSource())) {
            extraInfo.getBasicMessageInfo().editor().setEntranceSource(trackFrom.from());
        }
        String clientInfo = extraInfo.getBasicMessageInfo().getClientInfo();
        if (TextUtils.isEmpty(clientInfo)) {
            extraInfo.getBasicMessageInfo().editor().setClientInfo(MessageUtils.getSceneVerType());
            return false;
        }
        if (clientInfo.contains("Android_A")) {
            return true;
        }
        if (clientInfo.contains("Android_S")) {
            return true;
        }
        return false;
    }

    /**
     * Completes a forward. The forward listener returns no AIM message, so the message's own ids
     * are written back as they are and the original message is posted to the callback.
     */
    @VisibleForTesting
    public void dealSendSuccess(PaasImMessage originImMessage, String localId, String msgId, final ImCallback<ImMessage> callback, TrackFrom trackFrom) {
        if (ImLog.debug()) {
            ImLog.dMsg(TAG,
                    "dealSendSuccess ." +
                            "clientId=" + localId +
                            ",msgId=" + msgId + ",sendStatus=" + originImMessage.getSendStatus().name());
        }
        originImMessage.setId(msgId);
        originImMessage.setClientId(localId);
        if (callback != null) {
            mUiHandler.post(() -> callback.onSuccess(originImMessage));
        }
        ImUtils.monitorUT("ImDealSendSuccessMonitor", new TrackMap("localId", localId).addMap("msgId", msgId).addMap(trackFrom));
    }

    /**
     * Completes a send or resend. It records the native success time, attaches the returned AIM
     * message and copies its server id and local id into the original message, then posts that
     * message to the callback.
     */
    @VisibleForTesting
    public void dealSendSuccess(PaasImMessage originImMessage, AIMMessage aimMessage, final ImCallback<ImMessage> callback, TrackFrom trackFrom) {
        SendStatistics.getInstance().setNativeNotifySendSuccessTime();

        originImMessage.setMessage(aimMessage);
        originImMessage.setId(aimMessage.getMid());
        originImMessage.setClientId(aimMessage.getLocalid());
        if (callback != null) {
            mUiHandler.post(() -> callback.onSuccess(originImMessage));
        }
        ImUtils.monitorUT("ImDealSendSuccessMonitor", new TrackMap("localId", aimMessage.localid).addMap("msgId", aimMessage.getMid()).addMap(trackFrom));
    }

    /**
     * Converts AIM messages to search models for searchKey. An empty key or list gives an empty
     * result. Messages that HermesUtils marks as unsupported are skipped, and null conversions are
     * dropped.
     */
    @VisibleForTesting
    public ArrayList<ImSearchMessageModel> convertToSearchModel(String searchKey, List<AIMMessage> list) {
        ArrayList<ImSearchMessageModel> imSearchMessageModelList = new ArrayList<>();
        if (TextUtils.isEmpty(searchKey) || list == null || list.isEmpty()) {
            return imSearchMessageModelList;
        }
        ArrayList<AIMMessage> dealList = new ArrayList<>(list);
        for (AIMMessage item : dealList) {
            if (HermesUtils.isUnSupportSearchTextMsg(item)) {
                continue;
            }
            ImSearchMessageModel model = PaasMessageUtils.convertAIMToSearch(searchKey, item);
            if (model != null) {
                imSearchMessageModelList.add(model);
            }
        }
        return imSearchMessageModelList;
    }

    /**
     * Runs one local content search, limited to cId when one is given. It keeps only normal
     * messages, converts them without sender, and posts the list to the callback on the main
     * thread.
     */
    @Override
    public void searchMessage(final String searchKey, final String cId, final ImCallback<ArrayList<ImMessage>> callback) {
        AIMSearchService mAIMSearchService = mDTImCore.getSearchService();
        if (mAIMSearchService == null) {
            String errorInfo = "searchService is null. cId=" + cId + ",aliId=" + mDTImCore.getAliId();
            callback.onError(new IllegalStateException(errorInfo), errorInfo);
            ImUtils.monitorUT("ImSearchMessageMonitor", new TrackMap("err", errorInfo));
            return;
        }

        ArrayList<String> cids = null;
        if (!TextUtils.isEmpty(cId)) {
            cids = new ArrayList<>();
            cids.add(cId);
        }

        AIMSearchChatContentParams aimSearchChatContentParams = new AIMSearchChatContentParams(searchKey, 0, 20, 0L, Long.MAX_VALUE, true, true, null, null, null, cids, null);
        final long beginTime = SystemClock.elapsedRealtime();
        mAIMSearchService.searchChatContent(aimSearchChatContentParams, new AIMSearchChatContentListener() {
            @Override
            public void onSuccess(ArrayList<AIMSearchChatResult> list, int i) {
                if (ImLog.debug()) {
                    ImLog.dMsg(TAG, "searchMessage onSuccess: " + (SystemClock.elapsedRealtime() - beginTime));
                }
                if (callback != null) {
                    ArrayList<ImMessage> finalList = new ArrayList<>();
                    for (AIMSearchChatResult item : list) {
                        if (ImUtils.isNormalMsg(item.message)) {
                            finalList.add(PaasMessageUtils.convertMessageByAIM(mDTImCore.getAliId(), item.getMessage(), null));
                        }
                    }
                    mUiHandler.post(() -> callback.onSuccess(finalList));
                }
            }

            @Override
            public void onFailure(DPSError dpsError) {
                String errorInfo = dpsError.toString();
                callback.onError(new RuntimeException(errorInfo), errorInfo);
                if (ImLog.debug()) {
                    ImLog.eMsg(TAG, "searchMessage onFailure. cost=" + (SystemClock.elapsedRealtime() - beginTime) + ",errInfo=" + errorInfo);
                }
                ImUtils.monitorUT("ImSearchMessageMonitor", new TrackMap("err", "searchMsg " + errorInfo));
            }
        });

    }

    /**
     * Starts a paged local search; an empty key returns without calling the callback. The key is
     * kept in mCurrentSearchKey, and the first request uses buildSearchParams at offset 0.
     * DTSearchMessagesListener receives this service, the params, an empty result list and the
     * callback.
     */
    @Override
    public void searchMessages(String searchKey, final String cId, final ImCallback<ArrayList<ImSearchMessageModel>> callback) {
        if (TextUtils.isEmpty(searchKey)) {
            return;
        }
        this.mCurrentSearchKey = searchKey;
        AIMSearchService mAIMSearchService = mDTImCore.getSearchService();
        if (mAIMSearchService == null) {
            String errorInfo = "searchService is null. aliId=" + mDTImCore.getAliId();
            callback.onError(new IllegalStateException(errorInfo), errorInfo);
            ImUtils.monitorUT("ImSearchMessageMonitor", new TrackMap("err", errorInfo));
            return;
        }
        AIMSearchChatContentParams params = buildSearchParams(searchKey, cId, 0);
        ArrayList resultList = new ArrayList<>();
        mAIMSearchService.searchChatContent(params,
                new DTSearchMessagesListener(this, params, resultList, mAIMSearchService, cId, callback).getFirstListener());
    }

    /**
     * Searches the server, then loads every hit from the message store and converts the ones found
     * into search models. hasMore and nextCursor are copied from the extra info when present. No
     * hits, or no message service, end the search early.
     */
    @Override
    public void searchNetworkMessages(@NonNull ImMsgSearchRemoteParams imMsgSearchRemoteParams, @NonNull final ImCallback<ImMsgSearchRemoteResult> imCallback) {
        if (TextUtils.isEmpty(imMsgSearchRemoteParams.searchKey)) {
            imCallback.onError(new IllegalArgumentException(), "keyword is null");
            return;
        }
        AIMSearchService aimSearchService = mDTImCore.getSearchService();
        if (aimSearchService == null) {
            String errorInfo = "searchService is null. aliId=" + mDTImCore.getAliId();
            imCallback.onError(new IllegalStateException(errorInfo), errorInfo);
            return;
        }
        final AIMSearchRemoteChatContentParams searchRemoteChatContentParams = IMSearchParseManager.buildRemoteSearchParams(imMsgSearchRemoteParams);
        final String selfAliId = mDTImCore.getAliId();
        aimSearchService.searchRemoteChatContent(searchRemoteChatContentParams, new AIMSearchRemoteChatContentListener() {
            @Override
            public void onFailure(final DPSError dpsError) {
                final String errorInfo = dpsError.toString();
                mUiHandler.post(() -> imCallback.onError(new ImException(errorInfo), errorInfo));
            }

            @Override
            public void onSuccess(ArrayList<AIMSearchRemoteChatResult> list, final AIMSearchRemoteExtraInfo aimSearchRemoteExtraInfo) {
                final ImMsgSearchRemoteResult imMsgSearchRemoteResult = new ImMsgSearchRemoteResult();
                if (aimSearchRemoteExtraInfo != null) {
                    imMsgSearchRemoteResult.hasMore = aimSearchRemoteExtraInfo.hasMore;
                    imMsgSearchRemoteResult.nextCursor = aimSearchRemoteExtraInfo.nextCursor;
                }
                if (list == null || list.size() == 0) {
                    mUiHandler.post(() -> imCallback.onSuccess(imMsgSearchRemoteResult));
                    return;
                }

                AIMMsgService msgService = mDTImCore.getMsgService();
                if (msgService == null) {
                    String errorInfo = "aimService is null. aliId=" + selfAliId;
                    mUiHandler.post(() -> imCallback.onError(new IllegalStateException(errorInfo), errorInfo));
                    return;
                }

                // counts the pending getMessage requests; the result is posted when all are done
                final Integer[] toFetchCount = new Integer[]{list.size()};
                final ArrayList<AIMMessage> aimMessageList = new ArrayList<>(toFetchCount[0]);
                for (AIMSearchRemoteChatResult item : list) {
                    msgService.getMessage(item.cid, item.mid, new AIMMsgGetMsgListener() {
                        @Override
                        public void onSuccess(AIMMessage aimMessage) {
                            // Success and failure both count down, and a failed fetch just leaves
                            // that hit out. With 3 hits and one failed fetch, the result holds 2
                            // models and is posted after the third answer.
                            toFetchCount[0]--;
                            if (aimMessage != null) {
                                aimMessageList.add(aimMessage);
                            }
                            if (toFetchCount[0] == 0) {
                                imMsgSearchRemoteResult.messageList = convertToSearchModel(imMsgSearchRemoteParams.searchKey, aimMessageList);
                                mUiHandler.post(() -> imCallback.onSuccess(imMsgSearchRemoteResult));
                            }
                        }

                        @Override
                        public void onFailure(DPSError dpsError) {
                            toFetchCount[0]--;
                            if (toFetchCount[0] == 0) {
                                imMsgSearchRemoteResult.messageList = convertToSearchModel(imMsgSearchRemoteParams.searchKey, aimMessageList);
                                mUiHandler.post(() -> imCallback.onSuccess(imMsgSearchRemoteResult));
                            }
                        }
                    });
                }

            }
        });
    }

    /**
     * Sends a typing or cancel command for aliId in cId: statusCode 0 means cancel, any other
     * value means typing. Empty ids are ignored, and the result listener does nothing.
     */
    @Override
    public void setInputStatus(String cId, String aliId, int statusCode) {
        if (TextUtils.isEmpty(cId) || TextUtils.isEmpty(aliId)) {
            return;
        }
        boolean isInput = statusCode != 0;

        // typing notifications are sent at most once per interval
        if (isInput && (System.currentTimeMillis() - mLastTypingTime <= TYPING_TIME_INTERVAL)) {
            return;
        }
        AIMConvService convService = mDTImCore.getConvService();
        if (convService != null) {
            AIMConvTypingCommand command = isInput ? AIMConvTypingCommand.CONV_TYPING_COMMAND_TYPING : AIMConvTypingCommand.CONV_TYPING_COMMAND_CANCEL;
            convService.updateTypingStatus(cId, ImUtils.getDPSUserId(aliId), command, AIMConvTypingMessageContent.CONV_TYPING_MESSAGE_TYPE_TEXT, new AIMConvServiceCompleteListener() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailure(DPSError dpsError) {

                }
            });
            // The time is stored only after a typing command was handed to the service. Typing at
            // 0 ms, then again at 4000 ms, is skipped; at 5001 ms it is sent. A gap of exactly
            // 5000 ms is still skipped.
            if (isInput) {
                mLastTypingTime = System.currentTimeMillis();
            }
        }

    }

    /**
     * Same as getCurrentMessages: returns the live cached list or null.
     */
    @Override
    public ArrayList<ImMessage> getAllLoadMessages(String cId) {
        return getCurrentMessages(cId);
    }

    /**
     * Returns the cached list itself, not a copy, so callers see and make changes shared with the
     * callbacks. A null cId or a never-loaded conversation gives null.
     */
    @Nullable
    public ArrayList<ImMessage> getCurrentMessages(String cId) {
        if (cId == null) {
            return null;
        }
        //mMessagesListMap 里面保存聊天界面的消息数据，所有数据操作基于此
        return mMessagesListMap.get(cId);
    }

    /**
     * Patches the extension of cached messages from AIM updates. For each AIM message, the newest
     * entry that checkSameMessage matches gets the new AIM message and extra info parsed from its
     * extension. The loop runs over a copy of the list, but the entries are the cached objects, so
     * the cache changes.
     */
    public void updateAllLoadMessagesExt(@NonNull String cId, @NonNull ArrayList<AIMMessage> list) {
        final ArrayList<ImMessage> originList = getAllLoadMessages(cId);
        final List<ImMessage> updateList = originList != null ? new ArrayList<>(originList) : new ArrayList<ImMessage>();
        for (AIMMessage aimMessage : list) {
            for (int i = updateList.size() - 1; i >= 0; --i) {
                ImMessage imMessage = updateList.get(i);
                if (imMessage instanceof PaasImMessage && ((PaasImMessage) imMessage).checkSameMessage(aimMessage.getLocalid(), aimMessage.getMid())) {
                    PaasImMessage paasImMessage = ((PaasImMessage) imMessage);
                    paasImMessage.setMessage(aimMessage);
                    paasImMessage.getMessageElement().setExtraInfo(IcbuMessageExtraInfo.newInstance(aimMessage.getExtension()));
                    break;
                }
            }
        }
    }

    /**
     * Stores list for cId only when the conversation has no cached messages yet; an existing
     * non-empty list always wins. An empty cId is ignored.
     */
    @Override
    public void updateCurrentMessages(String cId, ArrayList<ImMessage> list) {
        if (TextUtils.isEmpty(cId)) {
            return;
        }
        ArrayList<ImMessage> oldList = getCurrentMessages(cId);
        if (oldList != null && !oldList.isEmpty()) {
            return;
        }
        // 这里保存第一条
        mMessagesListMap.put(cId, list);

    }

    /**
     * Deletes on the AIM side, then removes the message from the cache on success. A message with
     * a server id is deleted by that id; one without is deleted locally by its client id. A
     * missing service fails at once.
     */
    @Override
    public void deleteMessage(final ImMessage imMessage, final ImCallback callback) {
        AIMMsgService msgService = mDTImCore.getMsgService();
        if (msgService == null) {
            if (callback != null) {
                callback.onError(new ImException(-1, "deleteMessage error"), "deleteMessage error");
            }
            ImUtils.monitorUT("ImMsgDeleteMonitor", new TrackMap("err", "deleteMsg msgService is null"));
            return;
        }
        ArrayList<String> msgIds = new ArrayList<>();
        String mid = imMessage.getId();
        if (!TextUtils.isEmpty(mid)) {
            // 有远端消息id，远端消息
            msgIds.add(mid);
            msgService.deleteMessage(imMessage.getConversationId(), msgIds, new AIMMsgDeleteMsgListener() {
                @Override
                public void onSuccess() {
                    // The cache is updated only after AIM confirms the delete.
                    deleteMessageInMemory(imMessage);
                    if (callback != null) {
                        mUiHandler.post(() -> callback.onSuccess(imMessage));
                    }
                    ImUtils.monitorUT("ImMsgDeleteMonitor", new TrackMap("msgId", imMessage.getId()).addMap("isLocal", imMessage.isLocalMsg()).addMap("cId", imMessage.getConversationId()).addMap("result", "1"));
                }

                @Override
                public void onFailure(DPSError dpsError) {
                    String errorInfo = dpsError.toString();
                    if (ImLog.debug()) {
                        ImLog.eMsg(TAG, "deleteMessage: " + errorInfo);
                    }
                    if (callback != null) {
                        callback.onError(new ImException(-1, errorInfo), errorInfo);
                    }
                    ImUtils.monitorUT("ImMsgDeleteMonitor", new TrackMap("msgId", imMessage.getId()).addMap("isLocal", imMessage.isLocalMsg()).addMap("cId", imMessage.getConversationId()).addMap("result", "0"));
                }
            });
        } else {
            // 无远端id，本地消息
            msgIds.add(imMessage.getClientId());
            msgService.deleteLocalMessage(imMessage.getConversationId(), msgIds, new AIMMsgDeleteLocalMsgListener() {
                @Override
                public void onSuccess() {
                    deleteMessageInMemory(imMessage);
                    if (callback != null) {
                        mUiHandler.post(() -> callback.onSuccess(imMessage));
                    }
                    ImUtils.monitorUT("ImMsgDeleteMonitor", new TrackMap("msgId", imMessage.getId()).addMap("isLocal", imMessage.isLocalMsg()).addMap("cId", imMessage.getConversationId()).addMap("result", "1"));
                }

                @Override
                public void onFailure(DPSError dpsError) {
                    String errorInfo = dpsError.toString();
                    if (ImLog.debug()) {
                        ImLog.eMsg(TAG, "deleteLocalMessage: " + errorInfo);
                    }
                    if (callback != null) {
                        mUiHandler.post(() -> callback.onError(new ImException(-1, errorInfo), errorInfo));
                    }
                    ImUtils.monitorUT("ImMsgDeleteMonitor", new TrackMap("msgId", imMessage.getId()).addMap("isLocal", imMessage.isLocalMsg()).addMap("cId", imMessage.getConversationId()).addMap("result", "0"));
                }
            });
        }
    }

    /**
     * Removes at most one entry: the newest cached entry that MessageUtils.sameImMessage considers
     * equal. A missing or empty list does nothing.
     */
    private void deleteMessageInMemory(@NonNull ImMessage imMessage){
        List<ImMessage> imMessageList = getCurrentMessages(imMessage.getConversationId());
        if (imMessageList == null || imMessageList.isEmpty()){
            return;
        }
        ImMessage item;
        for(int i= imMessageList.size() - 1; i>=0 ; --i){
            item = imMessageList.get(i);
            if (MessageUtils.sameImMessage(imMessage, item)) {
                imMessageList.remove(item);
                break;
            }
        }
    }

    /**
     * Passes the server ids to updateMessageToRead as a new list. The callback is not used, and a
     * missing service does nothing.
     */
    @Override
    public void markMessageRead(String cId, List<String> messageIds, ImCallback callback) {
        AIMMsgService msgService = mDTImCore.getMsgService();
        if (msgService == null) {
            return;
        }
        msgService.updateMessageToRead(cId, new ArrayList<>(messageIds));
    }

    /**
     * Same flow as DTPushMessageListener.onAddedMessages for a plain AIM list: each listened
     * conversation appends its normal messages and posts a type-3 change. These messages are not
     * put into the sending pool, and lastUpdate is converted from the batch's first message.
     */
    @Override
    public void onMsgAdded(List<AIMMessage> aimMessages) {
        if (aimMessages == null || aimMessages.size() == 0) {
            return;
        }
        for (String cId : mMessageUpdateListenerMap.keySet()) {
            List<AIMMessage> items = new ArrayList<>(aimMessages.size());
            for (AIMMessage aimMessage : aimMessages) {
                if (ImUtils.isNormalMsg(aimMessage) && cId.equals(aimMessage.getCid())) {
                    items.add(aimMessage);
                }
            }
            if (items.isEmpty()) {
                continue;
            }
            ArrayList<ImMessage> list = getCurrentMessages(cId);
            if (list == null) {
                list = new ArrayList<>();
                mMessagesListMap.put(cId, list);
            }
            for (AIMMessage aimMessage : items) {
                ImMessage message = PaasMessageUtils.convertMessageByAIM(mDTImCore.getAliId(), aimMessage,
                        PaasMessageUtils.buildSendUserFromMessage(mDTImCore.getAliId(), aimMessage));
                synchronized (mMessagesListMap) {
                    list.add(message);
                }
            }
            List<MessageChangeListener> listeners = mMessageUpdateListenerMap.get(cId);
            if (listeners != null && !listeners.isEmpty()) {
                for (MessageChangeListener listener : new ArrayList<>(listeners)) {
                    ImMessage lastUpdate = PaasMessageUtils.convertMessageByAIM(mDTImCore.getAliId(), aimMessages.get(0));
                    ArrayList<ImMessage> finalList = list;
                    // 3: message added
                    mUiHandler.post(() -> listener.onMessageChanged(cId, finalList, lastUpdate, 3));
                }
            }
        }
    }

    /**
     * Sends through sendMessage and copies the outcome onto imMessage's send status before calling
     * imCallback. HermesAtmUtils.markHaveChat runs after both success and failure.
     */
    @VisibleForTesting
    public void doSendMessage(ImMessage imMessage, ImCallback<ImMessage> imCallback, @Nullable TrackFrom trackFrom) {
        sendMessage(imMessage, new ImCallback<ImMessage>() {
            @Override
            public void onError(Throwable throwable, String errMsg) {
                // The status is set before the caller hears the result, so the caller's callback
                // already sees the final state.
                imMessage.setSendStatus(ImMessage.SendStatus._SEND_FAILED);
                if (imCallback != null) {
                    imCallback.onError(throwable, errMsg);
                }
                HermesAtmUtils.markHaveChat();
            }

            @Override
            public void onProgress(int progress) {
                if (imCallback != null) {
                    imCallback.onProgress(progress);
                }
            }

            @Override
            public void onSuccess(@Nullable ImMessage result) {
                imMessage.setSendStatus(ImMessage.SendStatus._SEND_SUCCESS);
                if (imCallback != null) {
                    imCallback.onSuccess(result);
                }
                HermesAtmUtils.markHaveChat();
            }
        }, trackFrom);
    }

    /**
     * Regular send: not a forward and not local-only.
     */
    @Override
    public void sendMessage(ImMessage message, ImCallback<ImMessage> callback, @Nullable TrackFrom trackFrom) {
        sendMessageAsNewOrResendMessage(message, callback, false, false, trackFrom);
    }

    /**
     * Stores the message through the local branch of sendMessageAsNewOrResendMessage instead of
     * the network send.
     */
    @Override
    public void sendLocalMessage(ImMessage message, ImCallback<ImMessage> callback, @Nullable TrackFrom trackFrom) {
        sendMessageAsNewOrResendMessage(message, callback, false, true, trackFrom);
    }

    /**
     * Resends a cached message found by its server id in target's conversation. If no such message
     * is cached, the callback gets all-null arguments. A found message that has a client id takes
     * the resend branch of sendMessageAsNewOrResendMessage.
     */
    @Override
    public void resendMessage(String msgId, ImTarget target, final MessageSendCallback callback,
                              @Nullable TrackFrom trackFrom) {
        ImMessage imMessage = getMessage(msgId, target.conversationId);
        if (imMessage == null) {
            if (callback != null) {
                callback.onSendMsgError(null, null, null);
            }
            return;
        }
        doSendMessage(imMessage, new ImCallback<ImMessage>() {
            @Override
            public void onError(Throwable throwable, String s) {
                if (callback != null) {
                    callback.onSendMsgError(imMessage, throwable, s);
                }
            }

            @Override
            public void onProgress(int progress) {
                if (callback != null) {
                    callback.onProgress(imMessage, progress);
                }
            }

            @Override
            public void onSuccess(ImMessage result) {
                if (callback != null) {
                    callback.onSendMsgSuccess(imMessage);
                }
            }
        }, trackFrom);
    }


    /**
     * Central send routine. After the hook, trace and service checks, it requires a PaasImMessage,
     * stamps the send time and checks scene info. A forward, or a message without a client id, is
     * sent as new: through forwardMessage when it has a forward request, otherwise through
     * sendMessageTolocal or sendMessage. A message with a client id and no forward flag is resent
     * by cid and local id. Each branch ends its stage and reports through dealSendSuccess or
     * dealSendMessageFailure.
     */
    @VisibleForTesting
    public void sendMessageAsNewOrResendMessage(final ImMessage originImMessage, final ImCallback<ImMessage> callback, boolean isForwardMsg, boolean isSendLocalMsg, TrackFrom trackFrom) {
        // Hooking here too covers sends made before any DPS ready event has reached this service.
        hookMsgService();
        TrackFrom finalTrackFrom = trackFrom == null ? new TrackFrom() : trackFrom;
        if (finalTrackFrom.getSpanContext() == null) {
            finalTrackFrom.setSpanContext(new HashMap<>());
        }
        FullTrackMonitorInterface.getInstance().startTrace(finalTrackFrom.getSpanContext(), "msg", "resend");
        AIMMsgService msgService = mDTImCore.getMsgService();
        if (msgService == null) {
            if (callback != null) {
                String error = "sendMessageAsNewOrResendMessage serviceFacade null. aliId=" + mDTImCore.getAliId() + ",trackFrom=" + finalTrackFrom;
                callback.onError(new IllegalStateException(error), error);
            }
            TrackMap trackMap = new TrackMap(finalTrackFrom).addMap("case", "msgServiceNull");
            FullTrackMonitorInterface.getInstance().failTrace(finalTrackFrom.getSpanContext(), "failed", "msgServiceNull");
            ImUtils.monitorUT("ImMsgMonitor", trackMap);
            return;
        }
        // Debug builds throw at once. Release builds report the error on the main thread and fail
        // the trace.
        if (!(originImMessage instanceof PaasImMessage)) {
            String errorInfo = "NotPaasImMessage" + String.valueOf(finalTrackFrom);
            if (ImLog.debug()) {
                throw new IllegalArgumentException(errorInfo);
            } else {
                if (callback != null) {
                    mUiHandler.post(() -> callback.onError(new IllegalStateException(errorInfo), errorInfo));
                }
                ImUtils.monitorUT("ImMsgMonitor", new TrackMap(finalTrackFrom).addMap("case", "NotPaasImMessage"));
                FullTrackMonitorInterface.getInstance().failTrace(finalTrackFrom.getSpanContext(), "failed", "NotPaasImMessage");
                return;
            }
        }
        PaasImMessage imMessage1 = (PaasImMessage) originImMessage;
        imMessage1.setSendTimeInMillisecond(System.currentTimeMillis());
        // A failed check is only monitored; the send goes on with the extension as
        // checkSceneAppVer left it.
        if (!checkSceneAppVer(imMessage1, finalTrackFrom)) {

            if (ImLog.debug()) {
                ImLog.eMsg(TAG, "sendMessageAsNewOrResendMessage checkSceneAppVer. scene Error. trackFrom=" + String.valueOf(finalTrackFrom));
            }
            ImUtils.monitorUT("ImMsgMonitor", new TrackMap("err", "PaasMsgSceneNoAppVer").addMap(finalTrackFrom)
                    .addMap("msgClientId", imMessage1.getClientId())
                    .addMap("cId", imMessage1.getConversationId()));
        }
        // forwardMessageInner passes the forward flag with a forward request, so the forward
        // branch runs. A message without a client id goes to the plain or local send branch. A
        // message with a client id and no forward flag skips this block and is resent below.
        if (isForwardMsg || TextUtils.isEmpty(imMessage1.getClientId())) {
            AIMMsgSendForwardMessage sendForwardMessage = imMessage1.getSendForwardMessage();
            if (sendForwardMessage != null) {//转发
                String sendCId = sendForwardMessage.getToCid();
                // Local messages skip the membership check; otherwise the destination cid must
                // contain self and every receiver.
                boolean IsInCIds = originImMessage.isLocalMsg() || isSenderReceiversInConv(sendCId, sendForwardMessage.receivers);
                if (!IsInCIds) {
                    String noSend = "SenderOrReceiversNotInConvForward" + String.valueOf(finalTrackFrom);
                    if (callback != null) {
                        mUiHandler.post(() -> callback.onError(new IllegalStateException(noSend), noSend));
                    }
                    ImUtils.monitorUT("ImMonitorSendMsg", new TrackMap("case", "SenderOrReceiversNotInConvForward")
                            .addMap("selfId", mDTImCore.getAliId())
                            .addMap(finalTrackFrom)
                            .addMap("toCId", !TextUtils.isEmpty(sendCId) ? sendCId : "EmptyToCId")
                            .addMap("messageCId", imMessage1.getConversationId())
                            .addMap("receivers", buildTrackReceivers(sendForwardMessage.receivers)));
                    return;
                }
                finalTrackFrom.addNode("forwardMessage");
                FullTrackMonitorInterface.getInstance().startStage(finalTrackFrom.getSpanContext(), "forwardMsg");
                ArrayList<String> forwardMsgIds = sendForwardMessage.mids;
                // Trace ids are stamped into the local extensions of the source messages found in
                // the source conversation's cache, looked up by server id.
                if (forwardMsgIds != null && !forwardMsgIds.isEmpty()) {
                    for (String forwardMsgId : forwardMsgIds) {
                        ImMessage message = getMessage(forwardMsgId, sendForwardMessage.cid);
                        if (message != null) {
                            addTrackInfo2Map(message.getLocalExt(), finalTrackFrom.getSpanContext());
                        }
                    }
                }
                ImCallback finalCallback = callback;
                TrackFrom finalForwardTrack = finalTrackFrom;
                msgService.forwardMessage(sendForwardMessage, new AIMMsgForwardMsgListener() {
                    @Override
                    public void onSuccess() {
                        FullTrackMonitorInterface.getInstance().endStage(finalForwardTrack.getSpanContext(), "forwardMsg");
                        FullTrackMonitorInterface.getInstance().endTrace(finalForwardTrack.getSpanContext());
                        // The forward listener returns no message, so the current ids of
                        // imMessage1 are passed as they are.
                        dealSendSuccess(imMessage1, imMessage1.getClientId(), imMessage1.getId(), finalCallback, finalForwardTrack);
                    }

                    @Override
                    public void onFailure(DPSError dpsError) {
                        FullTrackMonitorInterface.getInstance().failStage(finalForwardTrack.getSpanContext(), "forwardMsg", dpsError.toString());
                        dealSendMessageFailure(originImMessage, dpsError, finalCallback, finalForwardTrack);
                    }
                }, null);
                return;
            }

            AIMMsgSendMessage sendMessage = imMessage1.getSendMessage();
            boolean IsInCIds = originImMessage.isLocalMsg() || isSenderReceiversInConv(sendMessage.cid, sendMessage.receivers);
            if (!IsInCIds) {
                String noSend = "SenderOrReceiversNotInConvSend" + String.valueOf(finalTrackFrom);
                if (callback != null) {
                    mUiHandler.post(() -> callback.onError(new IllegalStateException(noSend), noSend));
                }
                ImUtils.monitorUT("ImMonitorSendMsg", new TrackMap("case", "SenderOrReceiversNotInConvSend")
                    .addMap("selfId", mDTImCore.getAliId())
                    .addMap(finalTrackFrom)
                    .addMap("local", isSendLocalMsg)
                    .addMap("toCId", !TextUtils.isEmpty(sendMessage.cid) ? sendMessage.cid : "EmptyToCId")
                    .addMap("messageCId", imMessage1.getConversationId())
                    .addMap("receivers", buildTrackReceivers(sendMessage.receivers)));
                return;
            }

            // Local-only path: the send message goes to sendMessageTolocal, with trace ids in its
            // local extension.
            if (isSendLocalMsg) {
                finalTrackFrom.addNode("sendMsgToLocal");
                FullTrackMonitorInterface.getInstance().startStage(finalTrackFrom.getSpanContext(), "sendMsgToLocal");
                if (sendMessage.localExtension == null) {
                    sendMessage.localExtension = new HashMap<>();
                }
                addTrackInfo2Map(sendMessage.localExtension, finalTrackFrom.getSpanContext());
                ImCallback finalCallback = callback;
                TrackFrom finalTrackFrom1 = finalTrackFrom;
                msgService.sendMessageTolocal(sendMessage, new AIMMsgSendMsgToLocalListener() {
                    @Override
                    public void onSuccess(AIMMessage aimMessage) {
                        FullTrackMonitorInterface.getInstance().endStage(finalTrackFrom1.getSpanContext(), "sendMsgToLocal");
                        FullTrackMonitorInterface.getInstance().endTrace(finalTrackFrom1.getSpanContext());
                        dealSendSuccess(imMessage1, aimMessage, finalCallback, finalTrackFrom1);
                    }

                    @Override
                    public void onFailure(DPSError dpsError) {
                        FullTrackMonitorInterface.getInstance().failStage(finalTrackFrom1.getSpanContext(), "sendMsgToLocal", dpsError.toString());
                        dealSendMessageFailure(originImMessage, dpsError, finalCallback, finalTrackFrom1);
                    }
                });
                return;
            }
            finalTrackFrom.addNode("sendMessage");
            FullTrackMonitorInterface.getInstance().startStage(finalTrackFrom.getSpanContext(), "sendMessage");
            // The local extension is created when missing so the trace ids can be added.
            if (sendMessage.localExtension == null) {
                sendMessage.localExtension = new HashMap<>();
            }
            addTrackInfo2Map(sendMessage.localExtension, finalTrackFrom.getSpanContext());
            ImCallback finalCallback = callback;
            TrackFrom finalTrackFrom2 = finalTrackFrom;
            msgService.sendMessage(sendMessage, new AIMMsgSendMsgListener() {

                @Override
                public void onProgress(double v) {
                    if (finalCallback != null) {
                        // AIM reports progress as a double, which is truncated to an int.
                        finalCallback.onProgress((int) v);
                    }
                }

                @Override
                public void onSuccess(AIMMessage aimMessage) {
                    FullTrackMonitorInterface.getInstance().endStage(finalTrackFrom2.getSpanContext(), "sendMessage");
                    FullTrackMonitorInterface.getInstance().endTrace(finalTrackFrom2.getSpanContext());
                    dealSendSuccess(imMessage1, aimMessage, finalCallback, finalTrackFrom2);
                }

                @Override
                public void onFailure(DPSError dpsError) {
                    FullTrackMonitorInterface.getInstance().failStage(finalTrackFrom2.getSpanContext(), "sendMessage", dpsError.toString());
                    dealSendMessageFailure(originImMessage, dpsError, finalCallback, finalTrackFrom2);
                }
            }, null);
            return;
        }
        // Resend path: only cid and local id identify the message, and the span context is handed
        // to AIM as the last argument.
        finalTrackFrom.addNode("resendMessage");
        AIMMsgReSendMessage reSendMessage = new AIMMsgReSendMessage();
        reSendMessage.cid = imMessage1.getConversationId();
        reSendMessage.localid = imMessage1.getClientId();
        FullTrackMonitorInterface.getInstance().startStage(finalTrackFrom.getSpanContext(), "resendMessage");
        // Pooling before the call lets status callbacks find and update this same object while the
        // resend runs.
        mSendingPool.addMessageIntoSendingPool(imMessage1.getClientId(), originImMessage);
        msgService.resendMessage(reSendMessage, new AIMMsgReSendMsgListener() {
            @Override
            public void onProgress(double progress) {
                if (callback != null) {
                    callback.onProgress((int) progress);
                }
            }

            @Override
            public void onSuccess(AIMMessage aimMessage) {
                FullTrackMonitorInterface.getInstance().endStage(finalTrackFrom.getSpanContext(), "resendMessage");
                FullTrackMonitorInterface.getInstance().endTrace(finalTrackFrom.getSpanContext());
                dealSendSuccess(imMessage1, aimMessage, callback, finalTrackFrom);
            }

            @Override
            public void onFailure(DPSError dpsError) {
                FullTrackMonitorInterface.getInstance().failStage(finalTrackFrom.getSpanContext(), "resendMessage", dpsError.toString());
                dealSendMessageFailure(originImMessage, dpsError, callback, finalTrackFrom);
            }
        }, (HashMap<String, String>) finalTrackFrom.getSpanContext());
    }

    /**
     * Synchronous cache lookup by server id, newest first over a snapshot. A null cId throws in
     * debug builds and otherwise returns null after a monitor event. A null messageId or no match
     * returns null.
     */
    @Override
    @Nullable
    public ImMessage getMessage(String messageId, String cId) {

        if (cId == null) {
            if (ImLog.debug()) {
                throw new IllegalArgumentException("getMessage cId null. messageId=" + messageId);
            }
            ImUtils.monitorUT("ImGetMsgMonitor", new TrackMap("err", "cId is null"));
            return null;
        }
        ArrayList<ImMessage> list = getCurrentMessages(cId);
        if (list != null && !list.isEmpty()) {
            ArrayList<ImMessage> tempList = new ArrayList<>(list);
            //根据mid 判断一样的消息
            for (int i = tempList.size() - 1; i >= 0; i--) {
                ImMessage imMessage = tempList.get(i);
                if (messageId != null && imMessage != null && messageId.equals(imMessage.getId())) {
                    return imMessage;
                }
            }
        }
        return null;
    }

    /**
     * Removes one registration of the listener, and a conversation whose list becomes empty leaves
     * the map. When the map becomes empty, the AIM push and change listeners are detached; their
     * instances are kept for the next addMessageChangedListener.
     */
    @Override
    public void removeMessageChangedListener(String cId, MessageChangeListener imMessageListener) {
        if (TextUtils.isEmpty(cId) || imMessageListener == null) {
            return;
        }
        List<MessageChangeListener> listener = mMessageUpdateListenerMap.get(cId);
        if (listener != null && listener.size() > 0) {
            listener.remove(imMessageListener);
        }
        if (listener == null || listener.isEmpty()) {
            mMessageUpdateListenerMap.remove(cId);
        }
        if (mMessageUpdateListenerMap.isEmpty()) {
            //取消注册普通的监听
            AIMMsgService msgService = mDTImCore.getMsgService();
            if (msgService != null) {
                if (mDTPushMessageListener != null) {
                    msgService.removeMsgListener(mDTPushMessageListener);
                }
                if (mDTMessageChangeListener != null) {
                    msgService.removeMsgChangeListener(mDTMessageChangeListener);
                }
            }
        }
    }

    /**
     * Makes sure target carries a self aliId, filling it from getSelfAliId when empty. Debug
     * builds throw for a null target or when no aliId can be found; release builds continue.
     */
    @VisibleForTesting
    public void checkTargetThenCorrect(ImTarget target) {
        if (target == null) {
            target = new ImTarget();
            if (ImLog.debug()) {
                throw new IllegalArgumentException("target must not be null");
            }
        }
        String aliId = getSelfAliId(target);
        if (TextUtils.isEmpty(aliId)) {
            if (ImLog.debug()) {
                throw new IllegalArgumentException("target selfAliId and selfLoginId and engine key all null");
            }
        } else {
            if (TextUtils.isEmpty(target.getSelfAliId())) {
                target.setSelfAliId(aliId);
            }
        }
    }

    /**
     * Resolves the self aliId in order: the target's own value, then a mapping from the target's
     * self login id, then this engine's aliId. Only the engine fallback writes the result back
     * into the target. With no self aliId, a login id "x" that maps to nothing and engine aliId
     * "e", the result is "e", which is also set on the target.
     */
    @VisibleForTesting
    public String getSelfAliId(ImTarget target) {
        String aliId = null;
        if (target != null) {
            aliId = target.getSelfAliId();
        }
        if (!TextUtils.isEmpty(aliId)) {
            return aliId;
        }
        String selfLoginId = null;
        if (target != null) {
            selfLoginId = target.getSelfLoginId();
        }
        if (selfLoginId != null) {
            aliId = ImIdHelper.getInstance().aliIdBySelfLoginId(selfLoginId);
        }
        if (TextUtils.isEmpty(aliId)) {
            aliId = mImEngine.getAliId();
            if (target != null) {
                target.setSelfAliId(aliId);
            }
        }
        return aliId;
    }

    /**
     * Routes a picked media asset. Audio goes straight to doSendAudio. Other assets first get a
     * mime type when it is missing. Then files go to the OSS file path, video to the video queue
     * and video path, and anything else to the image path, which honours isShowOriginSet.
     */
    @Override
    public void sendAssets(MediaAsset mediaAsset, boolean isShowOriginSet, ImTarget target, ImMsgInfo msgInfo, MessageSendCallback callback) {
        msgInfo = HermesAtmUtils.buildImMsgInfoExtra(msgInfo);
        if (mediaAsset.isAudio()) {
            doSendAudio(mediaAsset, target, msgInfo, callback);
        } else {
            if (TextUtils.isEmpty(mediaAsset.getMimeType())) {
                String extension = FileExtensionUtils.getFileExtension(mediaAsset.getOriginPath());
                // An extension that is empty or contains "/" is replaced: "mp4" for video, "png"
                // for images, and an empty value for anything else. The fallback is monitored with
                // the path and type.
                if (TextUtils.isEmpty(extension) || extension.contains("/")) {
                    if (mediaAsset.isVideo()) {
                        extension = "mp4";
                    } else if (mediaAsset.isImage()) {
                        extension = "png";
                    } else {
                        extension = "";
                    }
                }
                mediaAsset.setMimeType(extension);
                ImUtils.monitorUT("ImMonitorSendMsg", new TrackMap("case", "sendAssetsExtEmpty")
                        .addMap("path", mediaAsset.getOriginPath())
                        .addMap("type", mediaAsset.getType())
                        .addMap("imChannel", "dt"));
            }

            if (mediaAsset.isFile()) {
                doSendFileByOss(mediaAsset, target, msgInfo, callback);
            } else if (mediaAsset.isVideo()) {
                ImInputUtils.putTaskInVideoQueue(mediaAsset.getFilePath());
                // videoCard and imageCard are the sub-biz types that make trackSent add media
                // details.
                msgInfo.setSubBizType("videoCard");
                doSendVideoByOss(mediaAsset, target, msgInfo, callback);
            } else {
                msgInfo.setSubBizType("imageCard");
                doSendImageByOss(mediaAsset, isShowOriginSet, target, msgInfo, callback);
            }
        }
    }

    /**
     * Creates an amr audio message from the asset's path, play time and size, and sends it through
     * doSendMessage. Both outcomes report to sendCallback and trackSent, fire a custom event with
     * msgType voice, and count a SendChat event. The trace starts here, on a span context created
     * when missing.
     */
    @VisibleForTesting
    public void doSendAudio(MediaAsset mediaAsset, ImTarget target, @NonNull ImMsgInfo msgInfo, final MessageSendCallback sendCallback) {
        checkTargetThenCorrect(target);
        TrackFrom trackFrom = msgInfo.getTrackFrom();
        if (trackFrom == null) {
            trackFrom = new TrackFrom();
            msgInfo.setTrackFrom(trackFrom);
        }
        if (trackFrom.getSpanContext() == null) {
            trackFrom.setSpanContext(new HashMap<>());
        }
        FullTrackMonitorInterface.getInstance().startTrace(trackFrom.getSpanContext(), "msg", "sendAudio");
        msgInfo.setSubBizType("voice");
        ImUser imSender = getSelf(target);
        long beginTime = SystemClock.elapsedRealtime();
        final ImMessage imMessage = PaasMessageFactory.createAudioMessage(imSender, target, mediaAsset.getFilePath(),
                mediaAsset.getPlayTime(), mediaAsset.getFileSize(), "amr", msgInfo.getExtra());
        doSendMessage(imMessage, new ImCallback<ImMessage>() {

            @Override
            public void onError(Throwable throwable, String error) {
                long timeInterval = SystemClock.elapsedRealtime() - beginTime;
                if (sendCallback != null) {
                    // The error text is not passed to sendCallback here; it only goes into the
                    // custom event.
                    sendCallback.onSendMsgError(imMessage, throwable, null);
                }
                trackSentFail(msgInfo, imMessage, target.aliId, timeInterval, throwable);
                BusinessTrackInterface.getInstance().onCustomEvent(getPageInfo(), "MsgSentFailed", new TrackMap("imChannel", "dt").addMap("msgType", "voice").addMap("errMsg", error));
                monitorTrackSendChat("voice", imMessage);
            }

            @Override
            public void onProgress(int progress) {
                if (sendCallback != null) {
                    sendCallback.onProgress(imMessage, progress);
                }
            }

            @Override
            public void onSuccess(ImMessage result) {
                long timeInterval = SystemClock.elapsedRealtime() - beginTime;
                if (sendCallback != null) {
                    sendCallback.onSendMsgSuccess(imMessage);
                }
                trackSentSuccess(msgInfo, imMessage, target.aliId, timeInterval);
                BusinessTrackInterface.getInstance().onCustomEvent(getPageInfo(), "MsgSentSuccess", new TrackMap("imChannel", "dt").addMap("msgType", "voice"));
                monitorTrackSendChat("voice", imMessage);
            }
        }, msgInfo.getTrackFrom());
    }


    /**
     * Validates target for sending, fills in msgInfo extras, marks the message as text and sends
     * it.
     */
    @Override
    public void sendText(String text, ImTarget target, ImMsgInfo imMsgInfo, MessageSendCallback callback) {
        MessageUtils.checkTargetForSendMessage(target, imMsgInfo);
        imMsgInfo = HermesAtmUtils.buildImMsgInfoExtra(imMsgInfo);
        imMsgInfo.setSubBizType("text");
        doSendTextMessage(text, target, imMsgInfo, callback);
    }

    /**
     * Builds and sends a text message. Without translation extra, the message uses no local extra
     * and takes its local flag from msgInfo. With translation extra, the translation info is
     * written into the ext params, msgInfo's local extra is used, and the local flag stays as the
     * factory set it. SendChat is counted before sending, so it counts attempts.
     */
    @VisibleForTesting
    public void doSendTextMessage(String text, ImTarget target, @NonNull ImMsgInfo msgInfo, final MessageSendCallback sendCallback) {
        checkTargetThenCorrect(target);
        TrackFrom trackFrom = msgInfo.getTrackFrom();
        if (trackFrom == null) {
            trackFrom = new TrackFrom();
            msgInfo.setTrackFrom(trackFrom);
        }
        if (trackFrom.getSpanContext() == null) {
            trackFrom.setSpanContext(new HashMap<>());
        }
        FullTrackMonitorInterface.getInstance().startTrace(trackFrom.getSpanContext(), "msg", "sendText");
        final ImTarget imTarget = target;
        final IcbuMessageExtraInfo messageExtraInfo = HermesAtmUtils.addMsgSceneExtra(msgInfo.getExtra(), msgInfo);
        final ImUser imSender = getSelf(target);
        final ImMessage imMessageToSend;
        if (msgInfo.getTransMessageExtra() == null) {
            imMessageToSend = PaasMessageFactory.createTextMessage(imSender, target, text, messageExtraInfo, null);
            imMessageToSend.setLocalMsg(msgInfo.isLocal());
        } else {
            messageExtraInfo.getBasicMessageInfo().getExtParams().editor().setInputTranslateInfo(HermesUtils.toInputTranslateInfo(msgInfo));
            imMessageToSend = PaasMessageFactory.createTextMessage(imSender, target, text, messageExtraInfo, msgInfo.getLocalExtra());
        }
        monitorTrackSendChat(msgInfo.getSubBizType(), imMessageToSend);
        final long beginTime = SystemClock.elapsedRealtime();
        doSendMessage(imMessageToSend, new ImCallback<ImMessage>() {
            @Override
            public void onError(Throwable throwable, String errMsg) {
                long timeInterval = SystemClock.elapsedRealtime() - beginTime;
                if (sendCallback != null) {
                    sendCallback.onSendMsgError(imMessageToSend, throwable, errMsg);
                }
                trackSentFail(msgInfo, imMessageToSend, imTarget.aliId, timeInterval, throwable);
            }

            @Override
            public void onProgress(int progress) {
                if (sendCallback != null) {
                    sendCallback.onProgress(imMessageToSend, progress);
                }
            }

            @Override
            public void onSuccess(@Nullable ImMessage imMessage) {
                long timeInterval = SystemClock.elapsedRealtime() - beginTime;
                if (sendCallback != null) {
                    sendCallback.onSendMsgSuccess(imMessageToSend);
                }
                trackSentSuccess(msgInfo, imMessageToSend, imTarget.aliId, timeInterval);
            }
        }, msgInfo.getTrackFrom());
    }

    /**
     * Marks msgInfo as card and sends a card built from map.
     */
    @Override
    public void sendCard(Map<String, String> map, int cardType, ImTarget target, ImMsgInfo msgInfo, MessageSendCallback callback) {
        msgInfo = HermesAtmUtils.buildImMsgInfoExtra(msgInfo);
        msgInfo.setSubBizType("card");
        sendCardMessage(map, cardType, target, msgInfo, callback);
    }

    /**
     * Builds a card message from map and cardType, without a sender user. cardType is also written
     * into msgInfo's local extra map, and that map is passed to the factory as the local
     * extension. Progress is ignored; success and failure go to sendCallback and trackSent.
     */
    @VisibleForTesting
    public void sendCardMessage(Map<String, String> map, int cardType, ImTarget target, @NonNull ImMsgInfo msgInfo, final MessageSendCallback sendCallback) {
        checkTargetThenCorrect(target);
        IcbuMessageExtraInfo extraInfo = HermesAtmUtils.addMsgSceneExtra(msgInfo.getExtra(), msgInfo);
        final ImTarget imTarget = target;
        String iframeUrl = "https://workspace.alibaba.com/card?type=" + cardType + "&sign=paas&channel=paas";
        Map<String, String> localExtension = msgInfo.getLocalExtra();
        localExtension.put("cardType", String.valueOf(cardType));
        final ImMessage imMessageToSend = PaasMessageFactory.createCardMessage(null, target, iframeUrl, cardType, map,
                extraInfo, localExtension);
        imMessageToSend.setLocalMsg(msgInfo.isLocal());
        monitorTrackSendChat(msgInfo.getSubBizType(), imMessageToSend);
        final long beginTime = SystemClock.elapsedRealtime();
        doSendMessage(imMessageToSend, new ImCallback<ImMessage>() {
            @Override
            public void onError(Throwable throwable, String errMsg) {
                long timeInterval = SystemClock.elapsedRealtime() - beginTime;
                if (sendCallback != null) {
                    sendCallback.onSendMsgError(imMessageToSend, throwable, errMsg);
                }
                trackSentFail(msgInfo, imMessageToSend, imTarget.aliId, timeInterval, throwable);
            }

            @Override
            public void onProgress(int progress) {
                //do nothing
            }

            @Override
            public void onSuccess(ImMessage imMessage) {
                long timeInterval = SystemClock.elapsedRealtime() - beginTime;
                if (sendCallback != null) {
                    sendCallback.onSendMsgSuccess(imMessageToSend);
                }
                trackSentSuccess(msgInfo, imMessageToSend, imTarget.aliId, timeInterval);
            }
        }, msgInfo.getTrackFrom());
    }

    /**
     * Deprecated string-card variant. It derives cardType from the content with BusinessCardUtil
     * and stores it in local extra before sending.
     */
    @Override
    @Deprecated
    public void sendCard(String cardContent, ImTarget imTarget, ImMsgInfo imMsgInfo, MessageSendCallback sendCallback) {
        imMsgInfo = HermesAtmUtils.buildImMsgInfoExtra(imMsgInfo);
        imMsgInfo.setSubBizType("card");
        imMsgInfo.getLocalExtra().put("cardType", String.valueOf(BusinessCardUtil.getBusinessCardType(cardContent)));
        sendCardMessage(cardContent, imTarget, imMsgInfo, sendCallback);
    }

    /**
     * Builds a card from raw content with the sender user and local flag. If the built element has
     * a positive card type, that type overwrites cardType in msgInfo's local extra. Both outcomes
     * also fire a custom event typed by subBizType.
     */
    @Deprecated
    @VisibleForTesting
    public void sendCardMessage(String cardContent, ImTarget target, @NonNull ImMsgInfo msgInfo, final MessageSendCallback sendCallback) {
        checkTargetThenCorrect(target);
        IcbuMessageExtraInfo extraInfo = HermesAtmUtils.addMsgSceneExtra(msgInfo.getExtra(), msgInfo);
        final ImTarget imTarget = target;
        final ImMessage imMessageToSend = PaasMessageFactory.createCardMessage(getSelf(imTarget), target, cardContent, extraInfo,
                msgInfo.getLocalExtra(),
                msgInfo.isLocal());
        Map<String, String> localExtension = msgInfo.getLocalExtra();
        if (imMessageToSend.getMessageElement() != null && imMessageToSend.getMessageElement().getCardType() > 0) {
            localExtension.put("cardType", String.valueOf(imMessageToSend.getMessageElement().getCardType()));
        }
        monitorTrackSendChat(msgInfo.getSubBizType(), imMessageToSend);
        final long beginTime = SystemClock.elapsedRealtime();
        doSendMessage(imMessageToSend, new ImCallback<ImMessage>() {
            @Override
            public void onError(Throwable throwable, String errMsg) {
                long timeInterval = SystemClock.elapsedRealtime() - beginTime;
                if (sendCallback != null) {
                    sendCallback.onSendMsgError(imMessageToSend, throwable, errMsg);
                }
                trackSentFail(msgInfo, imMessageToSend, imTarget.aliId, timeInterval, throwable);
                BusinessTrackInterface.getInstance().onCustomEvent(getPageInfo(), "MsgSentFailed", new TrackMap("msgType", msgInfo.getSubBizType())
                        .addMap("imChannel", "dt")
                        .addMap("errMsg", errMsg));
            }

            @Override
            public void onProgress(int progress) {
                if (sendCallback != null) {
                    sendCallback.onProgress(imMessageToSend, progress);
                }
            }

            @Override
            public void onSuccess(ImMessage imMessage) {
                long timeInterval = SystemClock.elapsedRealtime() - beginTime;
                if (sendCallback != null) {
                    sendCallback.onSendMsgSuccess(imMessageToSend);
                }
                trackSentSuccess(msgInfo, imMessageToSend, imTarget.aliId, timeInterval);
                BusinessTrackInterface.getInstance().onCustomEvent(getPageInfo(), "MsgSentSuccess", new TrackMap("msgType", msgInfo.getSubBizType()).addMap("imChannel", "dt"));
            }
        }, msgInfo.getTrackFrom());
    }

    /**
     * Sends a structured @ message built from list. Unlike sendText, it sets no subBizType, so
     * SendChat and trackSent use whatever msgInfo already holds.
     */
    @Override
    public void sendAtMsg(List<IMsgStructElement> list, ImTarget target, ImMsgInfo imMsgInfo, final MessageSendCallback sendCallback) {
        MessageUtils.checkTargetForSendMessage(target, imMsgInfo);
        ImMsgInfo msgInfo = HermesAtmUtils.buildImMsgInfoExtra(imMsgInfo);
        final ImTarget imTarget = target;
        final IcbuMessageExtraInfo messageExtraInfo = HermesAtmUtils.addMsgSceneExtra(msgInfo.getExtra(), msgInfo);
        final ImUser imSender = getSelf(imTarget);
        final ImMessage imMessageToSend = PaasMessageFactory.createAtMessage(imSender, target, list, messageExtraInfo, msgInfo.getLocalExtra());
        monitorTrackSendChat(msgInfo.getSubBizType(), imMessageToSend);
        final long beginTime = SystemClock.elapsedRealtime();
        doSendMessage(imMessageToSend, new ImCallback<ImMessage>() {
            @Override
            public void onError(Throwable throwable, String errMsg) {
                long timeInterval = SystemClock.elapsedRealtime() - beginTime;
                if (sendCallback != null) {
                    sendCallback.onSendMsgError(imMessageToSend, throwable, errMsg);
                }
                trackSentFail(msgInfo, imMessageToSend, imTarget.aliId, timeInterval, throwable);
            }

            @Override
            public void onSuccess(@Nullable ImMessage imMessage) {
                long timeInterval = SystemClock.elapsedRealtime() - beginTime;
                if (sendCallback != null) {
                    sendCallback.onSendMsgSuccess(imMessageToSend);
                }
                trackSentSuccess(msgInfo, imMessageToSend, imTarget.aliId, timeInterval);
            }
        }, msgInfo.getTrackFrom());
    }

    /**
     * Sends a file in two steps. First a placeholder file message, with display fields in its
     * local extension, is stored locally. Only after that succeeds is the placeholder registered
     * in the OSS sending pool, checked for cancellation and uploaded with sendFileMsgByOss. If
     * storing fails, the placeholder leaves the OSS pool and the stage fails; sendCallback is not
     * called.
     */
    @VisibleForTesting
    public void doSendFileByOss(MediaAsset mediaAsset, ImTarget target, @NonNull ImMsgInfo msgInfo,
                                final MessageSendCallback sendCallback) {
        TrackFrom trackFrom = msgInfo.getTrackFrom();
        if (trackFrom == null) {
            trackFrom = new TrackFrom();
            msgInfo.setTrackFrom(trackFrom);
        }
        final TrackFrom finalTrackFrom = trackFrom;
        if (finalTrackFrom.getSpanContext() == null) {
            finalTrackFrom.setSpanContext(new HashMap<>());
        }
        FullTrackMonitorInterface.getInstance().startTrace(finalTrackFrom.getSpanContext(), "msg", "sendFile");
        msgInfo.setSubBizType("file");
        Map<String, String> fileMap = new HashMap<>();
        fileMap.put("local_file_msg", "1");
        //文件类型用于显示小icon
        fileMap.put("local_file_icon_res", String.valueOf(mediaAsset.getIconRes()));
        fileMap.put("local_file_name", mediaAsset.getFileName());
        fileMap.put("local_file_format_size", mediaAsset.getFormatSize());
        fileMap.put("local_file_path", mediaAsset.getFilePath());
        final ImMessage ossLocalMsg = PaasMessageFactory.createLocalFileMessage(getSelf(target),
                target, mediaAsset.getFileName(), fileMap);
        FullTrackMonitorInterface.getInstance().startStage(finalTrackFrom.getSpanContext(), "sendLocalMsg");
        sendLocalMessage(ossLocalMsg, new ImCallback<ImMessage>() {
            @Override
            public void onError(Throwable throwable, String errMsg) {
                // 发送本地消息失败
                OssMessageSendingPool.getPool().removeOssLocalMsgSending(ossLocalMsg);
                FullTrackMonitorInterface.getInstance().failStage(finalTrackFrom.getSpanContext(), "sendLocalMsg", errMsg);
            }

            @Override
            public void onSuccess(final ImMessage imMessage) {
                FullTrackMonitorInterface.getInstance().endStage(finalTrackFrom.getSpanContext(), "sendLocalMsg");
                OssMessageSendingPool.getPool().addOssLocalMsgSending(ossLocalMsg);
                // A cancel recorded for this client id ends the flow here, before the upload.
                if (checkSendMediaCancel(ossLocalMsg, sendCallback)) {
                    return;
                }
                sendFileMsgByOss(target, mediaAsset, ossLocalMsg, mediaAsset.getMimeType(), msgInfo, sendCallback);
            }
        }, msgInfo.getTrackFrom());
    }

    /**
     * Compresses the image, builds an image message from the result and sends it with
     * DTSendImageByOssCallback. Compression settings come from the asset and isShowOriginSet, and
     * the compress stage ends before the message is built.
     */
    @VisibleForTesting
    public void doSendImageByOss(final MediaAsset mediaAsset, boolean isShowOriginSet, ImTarget target, @NonNull ImMsgInfo msgInfo, final MessageSendCallback sendCallback) {
        checkTargetThenCorrect(target);
        TrackFrom trackFrom = msgInfo.getTrackFrom();
        if (trackFrom == null) {
            trackFrom = new TrackFrom();
            msgInfo.setTrackFrom(trackFrom);
        }
        final TrackFrom finalTrackFrom = trackFrom;
        if (finalTrackFrom.getSpanContext() == null) {
            finalTrackFrom.setSpanContext(new HashMap<>());
        }
        FullTrackMonitorInterface.getInstance().startTrace(finalTrackFrom.getSpanContext(), "msg", "sendImage");
        final ImTarget imTarget = target;
        final ImMsgInfo imMsgInfo = msgInfo;
        FullTrackMonitorInterface.getInstance().startStage(finalTrackFrom.getSpanContext(), "compress");
        ImInputUtils.compressImage(new ImInputUtils.CompressObject(mediaAsset.getOriginPath()), mediaAsset.isDeleteAfterSend(), isShowOriginSet,
                new ImInputUtils.CompressCallback() {
                    @Override
                    public void onCompressed(MediaCompress mediaCompress) {
                        FullTrackMonitorInterface.getInstance().endStage(finalTrackFrom.getSpanContext(), "compress");
                        // File path fallback: the compressed file, then the preview, then the
                        // original path, so the message gets a path whenever one of them is set.
                        if (TextUtils.isEmpty(mediaCompress.filePath)) {
                            if (!TextUtils.isEmpty(mediaCompress.previewPath)) {
                                mediaCompress.filePath = mediaCompress.previewPath;
                            } else {
                                mediaCompress.filePath = mediaAsset.getOriginPath();
                            }
                        }
                        // Compression details are written into msgInfo's extension before the
                        // message is built from it.
                        MessageOssUtils.addMediaCompressToMsgInfoExt(imMsgInfo, mediaCompress);
                        ImUser imSender = getSelf(imTarget);
                        final PaasImMessage imMessage = PaasMessageFactory.createImageMessage(
                                imSender, imTarget, mediaCompress.filePath,
                                mediaCompress.previewPath,
                                mediaCompress.width, mediaCompress.height, mediaCompress.size,
                                mediaAsset.getMimeType(), imMsgInfo.getExtra(),
                                imMsgInfo.getLocalExtra());
                        if (ImLog.debug()) {
                            ImLog.dMsg(TAG, "doSendImageByOss onCompressed and sendMessage begin.");
                        }
                        long beginTime = SystemClock.elapsedRealtime();
                        ImTracker.trackSendAssetsBefore(imMsgInfo, imMessage, imTarget, beginTime, false);
                        sendMessage(imMessage, new DTSendImageByOssCallback(ImMessageServiceDT.this, beginTime, sendCallback, imMessage, imMsgInfo, imTarget), imMsgInfo.getTrackFrom());
                    }
                }
        );
    }

    /**
     * Checks that the original video exists, creates a thumbnail, then builds a video message with
     * the asset's size, duration and dimensions and sends it with DTSendVideoByOssCallback. A null
     * or missing path fails with a null message and a failed trace, before any thumbnail work.
     */
    @VisibleForTesting
    public void doSendVideoByOss(final MediaAsset mediaAsset, ImTarget target, @NonNull ImMsgInfo msgInfo, final MessageSendCallback sendCallback) {
        checkTargetThenCorrect(target);
        TrackFrom trackFrom = msgInfo.getTrackFrom();
        if (trackFrom == null) {
            trackFrom = new TrackFrom();
            msgInfo.setTrackFrom(trackFrom);
        }
        final TrackFrom finalTrackFrom = trackFrom;
        if (finalTrackFrom.getSpanContext() == null) {
            finalTrackFrom.setSpanContext(new HashMap<>());
        }
        FullTrackMonitorInterface.getInstance().startTrace(finalTrackFrom.getSpanContext(), "msg", "sendVideo");
        final ImTarget imTarget = target;
        final ImMsgInfo imMsgInfo = msgInfo;
        String originPath = mediaAsset.getOriginPath();
        if (originPath == null) {
            if (sendCallback != null) {
                sendCallback.onSendMsgError(null, new IllegalStateException("File_originalPath_empty"), "File_originalPath_empty");
            }
            ImLog.tlogMsg(TAG, "File_originalPath_empty");
            FullTrackMonitorInterface.getInstance().addTag(finalTrackFrom.getSpanContext(), "err", "File_originalPath_empty");
            FullTrackMonitorInterface.getInstance().failTrace(finalTrackFrom.getSpanContext(), "failed", "File_originalPath_empty");
            return;
        }
        if (!MediaStoreUtil.isFilePathExists(originPath)) {
            String errorInfo = "File_is_not_exists. originalPath=" + originPath;
            if (sendCallback != null) {
                sendCallback.onSendMsgError(null, new IllegalStateException(errorInfo), errorInfo);
            }
            FullTrackMonitorInterface.getInstance().addTag(finalTrackFrom.getSpanContext(), "err", errorInfo);
            FullTrackMonitorInterface.getInstance().failTrace(finalTrackFrom.getSpanContext(), "failed", errorInfo);
            ImLog.tlogMsg(TAG, errorInfo);
            return;
        }
        FullTrackMonitorInterface.getInstance().startStage(finalTrackFrom.getSpanContext(), "createThumbnail");
        // The message is built inside the thumbnail callback, using the generated thumbnail path.
        ImInputUtils.createVideoThumbnailPath(originPath, thumbNailPath -> {
            FullTrackMonitorInterface.getInstance().endStage(finalTrackFrom.getSpanContext(), "createThumbnail");
            ImUser imSender = getSelf(imTarget);
            PaasImMessage imMessage = PaasMessageFactory.createVideoMessage(imSender,
                    imTarget, thumbNailPath, mediaAsset.getOriginPath(), mediaAsset.getWidth(),
                    mediaAsset.getHeight(), mediaAsset.getDuration(), mediaAsset.getFileSize(), 1,
                    imMsgInfo.getExtra(), imMsgInfo.getLocalExtra());
            long beginTime = SystemClock.elapsedRealtime();
            ImTracker.trackSendAssetsBefore(imMsgInfo, imMessage, imTarget, beginTime, true);
            sendMessage(imMessage, new DTSendVideoByOssCallback(ImMessageServiceDT.this, beginTime, sendCallback, imMessage, imMsgInfo, imTarget), imMsgInfo.getTrackFrom());
        });
    }

    /**
     * 发送文件消息
     *
     * @param target        目标
     * @param mediaAsset    文件参数
     * @param ossLocalMsg   本地文件消息
     * @param extension     文件类型
     * @param msgInfo       消息配置
     * @param sendCallback  发送回调
     */
    @VisibleForTesting
    public void sendFileMsgByOss(ImTarget target, final MediaAsset mediaAsset, final ImMessage ossLocalMsg,
                                 String extension, @NonNull ImMsgInfo msgInfo,
                                 final MessageSendCallback sendCallback) {
        // msgInfo must already carry a TrackFrom with a span context, as doSendFileByOss provides.
        // The upload goes through ImCloudFileInterface.sendMedia, and DTSendMediaCallback receives
        // the placeholder, the asset, the trace and the target.
        checkTargetThenCorrect(target);
        Map<String, String> spanContext = msgInfo.getTrackFrom().getSpanContext();
        FullTrackMonitorInterface.getInstance().startStage(spanContext, "sendFileByOss");
        String trackBizType = msgInfo.getSubBizType();
        // MediaInfo describes a local-file upload by file path, extension, sender, receiver and
        // conversation, and keeps the original file name.
        MediaInfo mediaInfo = new MediaInfo
                .Builder(mediaAsset.getFilePath(), extension, getSelfAliId(target),
                        target.getTargetAliId(), target.getCId())
                .trackType(trackBizType)
                .localFile(true)
                .setFileName(mediaAsset.getFileName())
                .build();
        Context context = MessageOssUtils.getInstance().getContext();
        ImCloudFileInterface.getInstance().sendMedia(context, mediaInfo, new DTSendMediaCallback(
                this, trackBizType, mediaAsset, ossLocalMsg, sendCallback, spanContext, msgInfo, target));
    }

    /**
     * Reports a "Sent" event, plus a second event with the same map, for a non-local send; null or
     * local messages only reset SendStatistics. An ImException with non-empty paas tips counts as
     * success. Failures add login status, cid and receivers, and errors add codes and messages.
     * Video and image sends add details from the AIM original data. SendStatistics is reset at the
     * end.
     */
    @Override
    public void trackSent(ImMsgInfo msgInfo, ImMessage imMessage, String targetAliId, long costTime, boolean success, @Nullable Throwable throwable) {
        if (imMessage == null || imMessage.isLocalMsg()) {
            SendStatistics.getInstance().reset();
            return;
        }
        if (!success && throwable instanceof ImException) {
            String paasErrorTips = ((ImException) throwable).getPaasErrorTips();
            if (!TextUtils.isEmpty(paasErrorTips)) {
                if (ImLog.debug()) {
                    ImLog.eMsg(TAG, "sendMessage onError. securityNotify=" + paasErrorTips);
                }
                // a security notify is tracked as a successful send
                success = true;
            }
        }
        TrackMap trackMap = new TrackMap();
        // The source page goes in as source_page. For product_detail pages, fromBizId is also
        // added as productid.
        String fromPage = msgInfo.getFromPage();
        trackMap.addMap(msgInfo.getTrackFrom());
        if (!TextUtils.isEmpty(fromPage)) {
            trackMap.put("source_page", fromPage);
            String fromBizId = msgInfo.getFromBizId();
            if (TextUtils.equals(fromPage, "product_detail") && fromBizId != null) {
                trackMap.put("productid", fromBizId);
            }
        }
        trackMap.put("bizType", msgInfo.getBizType());
        trackMap.put("side_mbr_id", targetAliId);
        if (imMessage.getAuthor() != null) {
            trackMap.put("selfAliId", imMessage.getAuthor().getAliId());
        }
        trackMap.put("msgId", imMessage.getId());
        trackMap.put("costTime", String.valueOf(costTime));
        trackMap.put("success", success ? "1" : "0");
        // Failure fields are the login status, the cid and one receiver_N entry per receiver;
        // receivers [u1, u2] give receiver_0=u1 and receiver_1=u2.
        if (!success) {
            trackMap.put("imNetStatus", String.valueOf(mImEngine.getLoginService().getLoginStatus().name()));
            trackMap.put("cId", imMessage.getConversationId());
            if (imMessage instanceof PaasImMessage) {
                AIMMsgSendMessage sendMessage = ((PaasImMessage) imMessage).getSendMessage();
                if (sendMessage != null) {
                    ArrayList<DPSUserId> receivers = sendMessage.receivers;
                    if (receivers != null && !receivers.isEmpty()) {
                        int index = 0;
                        for (DPSUserId receiver : sendMessage.receivers) {
                            trackMap.put("receiver_" + index, receiver.uid);
                            index++;
                        }
                    }
                }
            }
        }
        // For an ImException, the error code and message are URL-encoded. Other throwables
        // contribute their raw message.
        if (throwable instanceof ImException) {
            trackMap.put("login", String.valueOf(mImEngine.getLoginService().isLogin()));
            if (!TextUtils.isEmpty(mImEngine.getLoginService().getLoginFailInfo())) {
                trackMap.put("loginFailInfo", mImEngine.getLoginService().getLoginFailInfo());
            }
            ImException imException = (ImException) throwable;
            trackMap.put("errorCode", ImUtils.urlEncode(imException.getPaasErrorCode()));
            trackMap.put("errorMsg", ImUtils.urlEncode(imException.getErrorMessage()));
        } else if (throwable != null) {
            trackMap.put("errorMsg", throwable.getMessage());
        }
        String subBizType = msgInfo.getSubBizType();
        trackMap.put("type", subBizType);
        // Video sends add size, duration, dimensions, urls and compression time from the AIM
        // message's original data, each empty when absent, plus the video A/B switches as "1" or
        // "0".
        if ("videoCard".equals(subBizType)) {
            if (imMessage instanceof PaasImMessage) {
                PaasImMessage paasImMessage = (PaasImMessage) imMessage;
                if (paasImMessage.getMessage() != null) {
                    Map<String, Object> originalData = PaasMessageUtils.getOriginalData(paasImMessage.getMessage());
                    if (originalData != null) {
                        trackMap.addMap("videoFileUrl", originalData.get("url") != null ? String.valueOf(originalData.get("url")) : "");
                        trackMap.addMap("videoFileThumbnailUrl", originalData.get("pic") != null ? String.valueOf(originalData.get("pic")) : "");
                        trackMap.addMap("duration", originalData.get("duration") != null ? String.valueOf(originalData.get("duration")) : "");
                        trackMap.addMap("originalSize", originalData.get("originalSize") != null ? String.valueOf(originalData.get("originalSize")) : "");
                        trackMap.addMap("size", originalData.get("size") != null ? String.valueOf(originalData.get("size")) : "");
                        trackMap.addMap("width", originalData.get("width") != null ? String.valueOf(originalData.get("width")) : "");
                        trackMap.addMap("height", originalData.get("height") != null ? String.valueOf(originalData.get("height")) : "");
                        trackMap.addMap("originalWidth", originalData.get("originalWidth") != null ? String.valueOf(originalData.get("originalWidth")) : "");
                        trackMap.addMap("originalHeight", originalData.get("originalHeight") != null ? String.valueOf(originalData.get("originalHeight")) : "");
                        trackMap.addMap("compressConsume", originalData.get("compressConsume") != null ? String.valueOf(originalData.get("compressConsume")) : "");
                    }
                }
            }
            trackMap.addMap("sendVideoByCache", ImAbUtils.sendVideoByCacheAb());
            trackMap.addMap("computeTargetNew", ImAbUtils.getVideoCompressComputeTargetNewAb() ? "1" : "0");
            trackMap.addMap("compressModeAsync", ImAbUtils.getVideoCompressModeAsyncAb() ? "1" : "0");
            trackMap.addMap("compressModeAsyncParallel", ImAbUtils.getVideoCompressModeAsyncParallelAb() ? "1" : "0");
            trackMap.addMap("compressVideoSequential", ImAbUtils.compressVideoSequential() ? "1" : "0");
        }
        // Image sends add size, dimensions, url, suffix and file id from the original data.
        if ("imageCard".equals(subBizType) && imMessage instanceof PaasImMessage) {
            PaasImMessage paasImMessage = (PaasImMessage) imMessage;
            if (paasImMessage.getMessage() != null) {
                Map<String, Object> originalData = PaasMessageUtils.getOriginalData(paasImMessage.getMessage());
                if (originalData != null) {
                    trackMap.addMap("imageSize", originalData.get("size") != null ? String.valueOf(originalData.get("size")) : "");
                    trackMap.addMap("imageWidth", originalData.get("width") != null ? String.valueOf(originalData.get("width")) : "");
                    trackMap.addMap("imageHeight", originalData.get("height") != null ? String.valueOf(originalData.get("height")) : "");
                    trackMap.addMap("imageFileUrl", originalData.get("url") != null ? String.valueOf(originalData.get("url")) : "");
                    trackMap.addMap("imageSuffix", originalData.get("suffix") != null ? String.valueOf(originalData.get("suffix")) : "");
                    trackMap.addMap("imageFileId", originalData.get("fileId") != null ? String.valueOf(originalData.get("fileId")) : "");
                }
            }
        }
        // sendFrom and productId are copied from msgInfo's local extra when present.
        Map<String, String> localExtra = msgInfo.getLocalExtra();
        if (localExtra.get("sendFrom") != null) {
            trackMap.put("sendFrom", localExtra.get("sendFrom"));
        }
        if (localExtra.get("productId") != null) {
            trackMap.put("productId", localExtra.get("productId"));
        }
        if (imMessage.getMessageElement() != null && imMessage.getMessageElement().getCardType() > 0) {
            trackMap.put("cardType", String.valueOf(imMessage.getMessageElement().getCardType()));
        }
        trackMap.put("serverTimeStamp", String.valueOf(ImTimeUtils.getImServerTimeClock()));
        // The collected send statistics are merged into the same map before the reset below.
        trackMap.addMapAll(SendStatistics.getInstance().getSendStatistics());
        trackMap.addMap("longLinkAddressOption", ImAbUtils.getIMLongLinkAddressOption());
        BusinessTrackInterface.getInstance().onCustomEvent(getPageInfo(), "Sent", trackMap);
        BusinessTrackInterface.getInstance().onCustomEvent(getPageInfo(), ":::accio_product.promotion_chat_success", trackMap);
        if (ImLog.debug()) {
            ImLog.eMsg("PageChatSent", "Dt Sent. " + (success ? "success" : "fail") + ",map=" + trackMap);
        }
        SendStatistics.getInstance().reset();
    }

    /**
     * Result listener for the cached paging paths. dealMessages posts onMessageResult on the main
     * thread with the merged cached list. onError is called directly from the failure callbacks
     * with the DPS code and text, without posting.
     */
    public interface OnPaasMessageResultListener {
        void onError(String errCode, String errMessage);

        void onMessageResult(ArrayList<ImMessage> messages, boolean hasMore);
    }

    /**
     * Base for search listeners that serve the first and later pages with one instance.
     * getFirstListener marks a first request; getNextListener clears that mark and stores the
     * total count. Both return this, so the caller can hand the result straight to
     * searchChatContent.
     */
    @VisibleForTesting
    public abstract static class AIMSearchListener implements AIMSearchChatContentListener {
        /**
         * True while the pending request is for the first page.
         */
        boolean mIsFirstRequest;
        /**
         * Total hit count recorded for follow-up pages.
         */
        int mTotalCount;

        public AIMSearchListener getFirstListener() {
            mIsFirstRequest = true;
            return this;
        }

        public AIMSearchListener getNextListener(int totalCount) {
            mIsFirstRequest = false;
            mTotalCount = totalCount;
            return this;
        }
    }
}
