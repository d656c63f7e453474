/*
 * Shows a paged chat history inside a fragment. It fetches pages of history records on a network
 * task, turns each record into a message with a resolved profile, and hands the growing list to
 * the fragment. loadMessage restarts at page 0 and loadMoreMessage moves on one page. Each picks
 * one of two routes by whether the fragment supplies a message time: an inquiry route keyed by
 * period, inquiry and assign ids, or a transfer-receipt route keyed by self, seller and buyer ids
 * plus a timestamp. Both routes share the page index, the in-flight flag and the two collected
 * lists, so only one request runs at a time, and an empty or failed page rolls the index back.
 */
package com.alibaba.hermes.im.presenter;

import android.alibaba.track.base.model.TrackFrom;
import android.alibaba.track.base.model.TrackMap;
import android.nirvana.core.async.Task;
import android.nirvana.core.async.TaskFactory;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.fragment.app.Fragment;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.hermes.im.fragment.ChatHistoryFragment;
import com.alibaba.hermes.im.model.ChattingMultiItem;
import com.alibaba.hermes.im.sdk.biz.BizChat;
import com.alibaba.hermes.im.sdk.pojo.ChatHistoryItem;
import com.alibaba.hermes.im.sdk.pojo.ChatHistoryList;
import com.alibaba.hermes.im.service.DynamicCardClickService;
import com.alibaba.hermes.im.service.ImBizProvider;
import com.alibaba.hermes.im.util.ImBizAbUtils;
import com.alibaba.hermes.im.util.chathistory.ImMessageHelper;
import com.alibaba.im.common.ImEngine;
import com.alibaba.im.common.contact.ImContactService;
import com.alibaba.im.common.contact.model.ContactRequestId;
import com.alibaba.im.common.message.ForwardMessage;
import com.alibaba.im.common.presenter.Forward;
import com.alibaba.im.common.utils.ImTimeUtils;
import com.alibaba.openatm.callback.ImCallback;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.model.ImTarget;
import com.alibaba.openatm.model.ImUser;
import com.alibaba.openatm.openim.factory.WxImUserFactory;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChatHistoryPresenterImpl implements ChatHistoryPresenter {

    /**
     * Sent as the page size with every request, and compared against the returned count in the
     * load-complete handling.
     */
    private static final int PAGE_SIZE = 20;

    private final String mSelfLoginId;
    private final String mSelfAliId;
    private final String mPeriodId;
    private final String mInquiryId;
    private final String mAssignId;

    /**
     * Every converted message across the loaded pages, in load order. It is emptied only when a
     * page-0 response arrives, and listAllMessages returns it directly.
     */
    private final List<ImMessage> mDataList = new ArrayList<>();
    /**
     * View items that match mDataList. After each load the fragment gets a fresh copy of this
     * list.
     */
    private final List<ChattingMultiItem<ImMessage>> mResultList = new ArrayList<>();
    /**
     * Held weakly so the presenter does not keep the forward handler alive, which means getForward
     * can return null.
     */
    private WeakReference<Forward> mForward;
    private ChatViewer mChatViewer;
    private ChatHistoryFragment mViewer;
    /**
     * Zero-based index of the last requested page. It goes up before a load-more request and goes
     * back down when that page comes back empty or fails.
     */
    private int mPageIndex;
    /**
     * Blocks overlapping requests. It is set before a task starts and cleared only in that task's
     * success or error callback.
     */
    private boolean mRequesting;

    private boolean isDestroyed = false;
    private UploadStateChangeHandler mUploadStateChangeHandler;
    /**
     * The last non-empty response and its messages, read only for monitoring fields.
     */
    private ChatHistoryList mList;
    private List<ImMessage> mMessages;

    /**
     * Reported as oriMsgTimeStamp, and written only on the pull branch of the transfer-receipt
     * route.
     */
    private long mMsgTimeStamp = 0;
    /**
     * Limits the automatic extra page on the pull branch to once for each presenter.
     */
    private boolean mHasAutoLoadMoreUsePullApi = false;

    public ChatHistoryPresenterImpl(ChatHistoryFragment viewer, ChatViewer chatViewer, Forward forward, String selfLoginId, String selfAliId, String periodId, String inquiryId, String assignId) {
        mViewer = viewer;
        mChatViewer = chatViewer;
        mForward = new WeakReference<>(forward);
        mSelfLoginId = selfLoginId;
        mSelfAliId = selfAliId;
        mPeriodId = periodId;
        mInquiryId = inquiryId;
        mAssignId = assignId;
    }

    /**
     * The profile attached to each record is its own sender when isSend() is true, otherwise its
     * contact. The cached user is used when present, else a placeholder is built from the login id
     * and ali id. Ids go into a set, so each profile is asked for once in a single batch after the
     * loop. For example, three records from two distinct ali ids give three messages and one
     * request for two ids. The caller has already checked that atmchatList is non-null, and this
     * runs on the worker thread.
     */
    private List<ImMessage> createMessageList(ChatHistoryList list) {
        int size = list.object.atmchatList.size();
        List<ImMessage> messages = new ArrayList<>(size);
        Set<ContactRequestId> idRequests = new HashSet<>();
        ImContactService contactService = ImEngine.withAliId(mSelfAliId).getImContactService();
        for (int i = 0; i < size; i++) {
            ChatHistoryItem item = list.object.atmchatList.get(i);
            ImUser profile;
            if (item.isSend()) {
                profile = contactService.getUser(item.aliId);
                if (profile == null) {
                    profile = WxImUserFactory.createContactById(mSelfAliId, item.loginId, item.aliId);
                }
                idRequests.add(new ContactRequestId(item.aliId));
            } else {
                profile = contactService.getUser(item.contactAliId);
                if (profile == null) {
                    profile = WxImUserFactory.createContactById(mSelfAliId, item.contactLoginId, item.contactAliId);
                }
                idRequests.add(new ContactRequestId(item.contactAliId));
            }
            messages.add(ImMessageHelper.convertHistoryMessage(profile, item));
        }
        // The callbacks are null, so the messages built above keep the cached or placeholder
        // profiles they were given.
        contactService.requestUserProfile(new ArrayList<>(idRequests), null, null, new TrackFrom("chatHistory"));
        return messages;
    }

    private Forward getForward() {
        return mForward.get();
    }

    /**
     * Falls back to the device clock when the card service is missing or reports 0 or less. A gap
     * from the device clock above 60000 ms is only reported, and the server time is kept. If the
     * result is behind the IM server clock, an event is always sent, and the IM clock is returned
     * only when the AB switch is on. Example: serverTime 1000 and dtTime 1500 report a gap of 500
     * and return 1500 with the switch on, or 1000 with it off.
     */
    private long getSellerServerTime() {
        DynamicCardClickService cardClickService = ImBizProvider.getInstance().getDynamicCardClickService();
        long serverTime = cardClickService != null ? cardClickService.getServerTime() : 0;
        if (serverTime <= 0) {
            serverTime = System.currentTimeMillis();
        } else {
            long gap = Math.abs(System.currentTimeMillis() - serverTime);
            if (gap > 60000) {
                ImUtils.monitorUT("SellerServerTimeGapMonitor", new TrackMap("gap", String.valueOf(gap)).addMap("serverTime", serverTime).addMap("sysCurrentTime", System.currentTimeMillis()));
            }
        }

        long dtTime = ImTimeUtils.getImServerTimeClock();
        if (serverTime < dtTime) {
            boolean fixSellerServerTime = ImBizAbUtils.fixSellerServerTime();
            ImUtils.monitorUT("SellerServerTimeGapMonitor", new TrackMap("gap", String.valueOf(dtTime - serverTime)).addMap("dtTime", dtTime).addMap("serverTime", serverTime).addMap("sysCurrentTime", System.currentTimeMillis()).addMap("fixSellerServerTime", fixSellerServerTime));
            if (fixSellerServerTime) {
                return dtTime;
            }
        }
        return serverTime;
    }

    @Override
    public void addUploadStateObserver(UploadStateChangeHandler.UploadStateObserver mObserver) {
        // Ignored after onDestroy, so no handler is created after teardown.
        if (isDestroyed) {
            return;
        }
        // The handler is created and started on the first observer. onDestroy stops it only if it
        // was ever created.
        if (mUploadStateChangeHandler == null) {
            mUploadStateChangeHandler = new UploadStateChangeHandler(SourcingBase.getInstance().getApplicationContext(), null);
            mUploadStateChangeHandler.onCreate();
        }
        mUploadStateChangeHandler.addUploadStateObserver(mObserver);
    }

    @VisibleForTesting
    @NonNull
    public TrackMap buildCommonTrackMap() {
        // pageIndex and oriMsgTimeStamp are read at call time, so the transfer-receipt route
        // builds this map after it has adjusted the page index.
        return new TrackMap("selfAliId", mViewer.getSelfAliId())
                .addMap("sellerAliId", mViewer.getSellerAliId())
                .addMap("buyerAliId", mViewer.getBuyerAliId())
                .addMap("pageIndex", mPageIndex)
                .addMap("sysCurrentTime", System.currentTimeMillis())
                .addMap("oriMsgTimeStamp", mMsgTimeStamp);
    }

    /**
     * Inquiry route. With next true, the page index goes up and no loading indicator is shown.
     * With next false, the indicator is shown and the current index is loaded, which loadMessage
     * has set to 0. The worker fetches, converts and appends the page, and on success the fragment
     * gets the whole collected list rather than only the new page.
     */
    @VisibleForTesting
    public void doLoadMessage(boolean next) {
        // A call made while a request runs is dropped, not queued, and the page index is left
        // unchanged.
        if (mRequesting) {
            return;
        }
        mRequesting = true;
        if (next) {
            mPageIndex++;
        } else {
            mViewer.showLoadingControl(null, false);
        }
        TaskFactory.forSupportFragmentJob(mViewer, () ->  {
            ChatHistoryList list = BizChat.getInstance().getChatHistoryList(mPeriodId, mInquiryId, mAssignId, PAGE_SIZE, mPageIndex);
            if (list != null && list.object != null && list.object.atmchatList != null) {
                List<ImMessage> messages = createMessageList(list);
                final ArrayList<ChattingMultiItem<ImMessage>> result = mChatViewer.convertMessage(messages, mViewer.getSelfAliId());
                // Clearing happens only once a usable response has arrived, so an empty or failed
                // refresh leaves the lists as they were.
                if (mPageIndex == 0) {
                    mDataList.clear();
                    mResultList.clear();
                }
                mDataList.addAll(messages);
                mResultList.addAll(result);
                mList = list;
                mMessages = messages;
                return result;
            }
            // Example: page 2 comes back empty, so the index drops to 1, and the next load-more
            // asks for page 2 again.
            if (mPageIndex > 0) {
                mPageIndex--;
            }
            return Collections.emptyList();
        }).onSuccess(result -> {
            mRequesting = false;
            mViewer.dismisLoadingControl();
            // Passing a copy keeps the fragment from holding the same list that a later worker run
            // appends to.
            mViewer.showResult(new ArrayList<>(mResultList), next);
            // The last argument is the new page's item count, which is 0 for an empty page.
            mViewer.onLoadComplete(mPageIndex, PAGE_SIZE,
                    (result == null ? 0 : result.size()));
            ImLog.tlogMsg("SourceInquiryHistoryStep2", "ChatHistoryPresenterDoLoadMessageSuccess selfAliId=" + mSelfAliId);
            ImUtils.monitorUT("SellerNewHistoryPageMonitorSourceInquiryHistoryStep2", new TrackMap("case", "ChatHistoryPresenterDoLoadMessageStep2Success")
                    .addMap("selfAliId", mSelfAliId)
                    .addMap("periodId", mPeriodId)
                    .addMap("assignId", mAssignId)
                    .addMap("pageIndex", mPageIndex)
                    .addMap("atmchatListSize", (mList == null || mList.object == null || mList.object.atmchatList == null)
                            ? -1 : mList.object.atmchatList.size())
                    .addMap("messagesSize", (mMessages == null) ? -1 : mMessages.size())
                    .addMap("resultSize", (result == null) ? -1 : result.size())
            );
        }).onError(e -> {
            mRequesting = false;
            mViewer.dismisLoadingControl();
            mViewer.onLoadError(mPageIndex);
            // A first-page failure clears the chat view by passing null items. A later page only
            // steps the index back, so it can be retried.
            if (mPageIndex == 0) {
                mChatViewer.showChatItems(null, false, false, new TrackFrom("History"));
            } else {
                mPageIndex--;
            }
            ImLog.tlogMsg("SourceInquiryHistoryStep2", "ChatHistoryPresenterDoLoadMessageError selfAliId=" + mSelfAliId);
            ImUtils.monitorUT("SellerNewHistoryPageMonitorSourceInquiryHistoryStep2", new TrackMap("case", "ChatHistoryPresenterDoLoadMessageStep2Error")
                    .addMap("selfAliId", mSelfAliId)
                    .addMap("periodId", mPeriodId)
                    .addMap("assignId", mAssignId)
                    .addMap("pageIndex", mPageIndex)
                    .addMap("errorMessage", e.getMessage())
            );
        }).executeNetwork();
    }

    @Override
    public void forwardCheckUser(ForwardMessage message) {
        // If the weakly held forward handler has been collected, the check is silently skipped.
        Forward forward = getForward();
        if (forward != null) {
            forward.onCheckUser(message);
        }
    }

    @Override
    public String getChatToken() {
        return null;
    }

    @Override
    public int getChatType() {
        // A fixed value, since setChatType does nothing.
        return 1;
    }

    @Override
    public Fragment getFragment() {
        return mViewer;
    }

    @NonNull
    @Override
    public ImTarget getImTarget() {
        // The target carries only the user's own ids, in line with getTargetAliId and
        // getTargetLoginId returning null.
        ImTarget target = ImTarget.create(mSelfAliId, null, null, null);
        target.setSelfLoginId(mSelfLoginId);
        return target;
    }

    @Override
    public int getPageIndex() {
        return mPageIndex;
    }

    @Override
    public String getSelfAliId() {
        return mSelfAliId;
    }

    @Override
    public String getSelfLoginId() {
        return mSelfLoginId;
    }

    @Nullable
    @Override
    public String getTargetAliId() {
        return null;
    }

    @Nullable
    @Override
    public String getTargetLoginId() {
        return null;
    }

    /**
     * With no more pages, the list is marked as ended. With more pages and the AB switch on, the
     * page-style completion is used, with size passed as both the page size and the count.
     * Otherwise it simply signals that more is available. Example: hasMore true, size 20 and the
     * switch on give onLoadComplete(mPageIndex, 20, 20).
     */
    @VisibleForTesting
    public void handleOnLoadComplete(boolean hasMore, int size) {
        if (!hasMore) {
            mViewer.onLoadComplete(false);
        } else {
            if (ImBizAbUtils.getHistoryOnLoadMoreFix()) {
                mViewer.onLoadComplete(mPageIndex, size, size);
            } else {
                mViewer.onLoadComplete(true);
            }
        }
    }

    @Override
    public List<ImMessage> listAllMessages() {
        // The live list rather than a copy, so it changes as later pages load on the worker.
        return mDataList;
    }

    /**
     * Restarts at page 0 unless a request is already running. An empty message time selects the
     * inquiry route, anything else the transfer-receipt route.
     */
    public void loadMessage() {
        if (mRequesting) {
            return;
        }
        mPageIndex = 0;
        if (TextUtils.isEmpty(mViewer.getMsgTime())) {
            doLoadMessage(false);
        } else {
            loadTransferReceiptMessages(false);
        }
    }

    @Override
    public void loadMoreMessage() {
        // Does not reset the page index. Both routes drop the call if a request is already
        // running.
        if (TextUtils.isEmpty(mViewer.getMsgTime())) {
            doLoadMessage(true);
        } else {
            loadTransferReceiptMessages(true);
        }
    }

    /**
     * Transfer-receipt route. It pages and rolls back on empty or failed pages the same way as
     * doLoadMessage, but it decides whether more pages exist from the server's currentPage and
     * totalPage. It also records tracking fields along the way.
     */
    @VisibleForTesting
    public void loadTransferReceiptMessages(boolean next) {
        if (mRequesting) {
            return;
        }
        mRequesting = true;
        if (next) {
            mPageIndex++;
        } else {
            mViewer.showLoadingControl(null, false);
        }

        // One-element arrays let the worker lambda hand the page size and the more-pages flag to
        // the success callback, because lambdas can capture only effectively final locals.
        final int[] pageSize = new int[1];
        final boolean[] hasMoreRef = new boolean[1];

        // Built on the calling thread after the page index has been adjusted. The worker and both
        // callbacks add to this same map, so the success and error events also carry the fields
        // added on the worker.
        final TrackMap baseTrackMap = buildCommonTrackMap();

        // The pull API path is switched off; the transfer receipt API is always used.
        final boolean usePullApi = false;
        Task.Builder<List<ChattingMultiItem<ImMessage>>> builder = TaskFactory.forSupportFragmentJob(mViewer, () -> {
            String requestTimeStamp = null;
            // When the card click service exists, the request time is the seller server time in
            // milliseconds as a string. Otherwise the fragment's message time is sent unchanged.
            if (ImBizProvider.getInstance().getDynamicCardClickService() != null) {
                final long sellerServerTime = getSellerServerTime();
                requestTimeStamp = String.valueOf(sellerServerTime);
                baseTrackMap.addMap("sellerServerTime", requestTimeStamp);
            } else {
                requestTimeStamp = mViewer.getMsgTime();
                baseTrackMap.addMap("argsMsgTime", requestTimeStamp);
            }

            ChatHistoryList list = BizChat.getInstance().getChatHistoryTransferReceipt(
                    mViewer.getSelfAliId(),
                    mViewer.getSellerAliId(),
                    mViewer.getBuyerAliId(),
                    requestTimeStamp,
                    PAGE_SIZE,
                    mPageIndex);
            if (list != null && list.object != null && list.object.atmchatList != null) {
                pageSize[0] = list.object.atmchatList.size();
                List<ImMessage> messages = createMessageList(list);
                final ArrayList<ChattingMultiItem<ImMessage>> result = mChatViewer.convertMessage(messages, mViewer.getSelfAliId());
                if (mPageIndex == 0) {
                    mDataList.clear();
                    mResultList.clear();
                }
                mDataList.addAll(messages);
                mResultList.addAll(result);
                if (usePullApi) {
                    hasMoreRef[0] = pageSize[0] > 0;
                    if (hasMoreRef[0]) {
                        mMsgTimeStamp = Math.min(list.object.atmchatList.get(0).gmtChatLong, list.object.atmchatList.get(pageSize[0] - 1).gmtChatLong);
                    }
                } else {
                    // Example: currentPage 2 of totalPage 3 means more pages remain. Page 3 of 3
                    // ends the list.
                    hasMoreRef[0] = list.object.currentPage < list.object.totalPage;
                }
                mList = list;
                mMessages = messages;

                monitorTransferReceiptWithData(baseTrackMap, pageSize[0], result.size(), requestTimeStamp, usePullApi);
                return result;
            }
            // A missing or empty response zeroes the count, steps the index back and reports that
            // no more pages remain.
            pageSize[0] = 0;
            if (mPageIndex > 0) {
                mPageIndex--;
            }
            hasMoreRef[0] = false;

            monitorTransferReceiptNoData(baseTrackMap, requestTimeStamp, usePullApi);
            return Collections.emptyList();
        });
        builder.onSuccess(result -> {
            mRequesting = false;
            mViewer.dismisLoadingControl();
            mViewer.showResult(new ArrayList<>(mResultList), next);
            if (usePullApi) {
                if (hasMoreRef[0]) {
                    mViewer.onLoadComplete(mPageIndex, pageSize[0], pageSize[0]);
                    if (pageSize[0] < PAGE_SIZE && !mHasAutoLoadMoreUsePullApi) {
                        mHasAutoLoadMoreUsePullApi = true;
                        loadTransferReceiptMessages(true);
                    }
                } else {
                    mViewer.onLoadComplete(false);
                }
            } else {
                // Passes the new page's item count, or 0 when the result is null.
                handleOnLoadComplete(hasMoreRef[0], result != null ? result.size() : 0);
            }
            // A message time of "-1" tags the events as inquiry follow-up, and any other value as
            // transfer reception.
            String source = "-1".equals(mViewer.getMsgTime()) ? "SourceInquiryFollow" : "SourceTransferReception";
            ImLog.tlogMsg(source, "ChatHistoryPresenterLoadTransferReceiptMessagesSuccess selfAliId=" + mSelfAliId);
            ImUtils.monitorUT("SellerNewHistoryPageMonitor" + source, baseTrackMap.addMap("case", "ChatHistoryPresenterLoadTransferReceiptMessagesSuccess")
                    .addMap("oldSellerAliId", mViewer.getSellerAliId())
                    .addMap("usePullApi", usePullApi)
                    .addMap("atmchatListSize", (mList == null || mList.object == null || mList.object.atmchatList == null)
                            ? -1 : mList.object.atmchatList.size())
                    .addMap("messagesSize", (mMessages == null) ? -1 : mMessages.size())
                    .addMap("resultSize", (result == null) ? -1 : result.size())
            );
        }).onError(e -> {
            mRequesting = false;
            mViewer.dismisLoadingControl();
            mViewer.onLoadError(mPageIndex);
            // As on the inquiry route, a first-page failure clears the chat view, and a later page
            // steps the index back.
            if (mPageIndex == 0) {
                mChatViewer.showChatItems(null, false, false, new TrackFrom("HistoryLoadTransfer"));
            } else {
                mPageIndex--;
            }
            String source = "-1".equals(mViewer.getMsgTime()) ? "SourceInquiryFollow" : "SourceTransferReception";
            ImLog.tlogMsg(source, "ChatHistoryPresenterLoadTransferReceiptMessagesError selfAliId=" + mSelfAliId);
            ImUtils.monitorUT("SellerNewHistoryPageMonitor" + source, baseTrackMap.addMap("case", "ChatHistoryPresenterLoadTransferReceiptMessagesError")
                    .addMap("oldSellerAliId", mViewer.getSellerAliId())
                    .addMap("errorMessage", e.getMessage())
                    .addMap("usePullApi", usePullApi)
            );
        }).executeNetwork();
    }

    @Override
    public void modifyMessage() {

    }

    /**
     * Sends the empty-response event on the shared base map, with the request timestamp and the
     * pull flag added.
     */
    @VisibleForTesting
    public void monitorTransferReceiptNoData(@NonNull TrackMap baseTrackMap, String timestamp, boolean usePullApi) {
        ImUtils.monitorUT("HistoryPageMonitorV36", baseTrackMap.addMap("case", "ChatHistoryTransferReceiptEmpty")
                .addMap("requestTimeStamp", timestamp)
                .addMap("sysCurrentTime", System.currentTimeMillis())
                .addMap("usePullApi", usePullApi)
        );
    }

    /**
     * Reports the raw record count and the converted item count as separate fields, together with
     * the request timestamp.
     */
    @VisibleForTesting
    public void monitorTransferReceiptWithData(@NonNull TrackMap baseTrackMap, int responseCount, int resultCount, String timestamp, boolean usePullApi) {
        ImUtils.monitorUT("HistoryPageMonitorV87", baseTrackMap.addMap("case", "ChatHistoryTransferReceiptWithData")
                .addMap("responseCount", responseCount)
                .addMap("resultCount", resultCount)
                .addMap("sysCurrentTime", System.currentTimeMillis())
                .addMap("requestTimeStamp", timestamp)
                .addMap("usePullApi", usePullApi)
        );
    }

    @Override
    public void onDestroy() {
        // The flag is set first, so later add or remove observer calls do nothing. Then the
        // handler is stopped if one was created.
        isDestroyed = true;
        if (mUploadStateChangeHandler != null) {
            mUploadStateChangeHandler.onDestroy();
        }
    }

    /**
     * Left empty, so history entries cannot be re-edited from this presenter.
     */
    @Override
    public void reEditMessage(ImMessage message) {

    }

    @Override
    public void refuseTA(long endTime, String reason) {

    }

    @Override
    public void removeUploadStateObserver(UploadStateChangeHandler.UploadStateObserver mObserver) {
        if (isDestroyed) {
            return;
        }
        if (mUploadStateChangeHandler != null) {
            mUploadStateChangeHandler.removeUploadStateObserver(mObserver);
        }
    }

    /**
     * Replying and sending, here and in the methods below, are no-ops in the history presenter.
     */
    @Override
    public void replyMessage(ImMessage message, boolean isQuoteReply) {

    }

    @Override
    public void sendLocalMessage(ImMessage message, ImCallback callback, TrackFrom source) {

    }

    @Override
    public void sendNewRateSupplierCard() {

    }

    @Override
    public void sendOldRateSupplierCard() {

    }

    @Override
    public void setChatType(int chatType) {

    }

    @Override
    public void unblockTribeOrPerson(String targetAliId) {

    }
}
