/*
 * Most calls are asynchronous and answer through an ImCallback, a MessageSendCallback or a
 * listener, some with a TrackFrom for tracking. The only body is a default adapter that turns the
 * listener form of listPreviousMessagePure into an ImCallback. Some signatures name types nested
 * in ImMessageServiceDT, so the contract depends on that class.
 */
package com.alibaba.im.common.message;

import android.alibaba.track.base.model.TrackFrom;

import com.alibaba.dingpaas.aim.AIMMessage;
import com.alibaba.dingpaas.aim.AIMMsgBizUpdateInfo;
import com.alibaba.im.common.message.model.load.LoadMessageArgs;
import com.alibaba.im.common.message.model.load.LoadMessageResult;
import com.alibaba.im.common.model.im.ChatSearchArgs;
import com.alibaba.openatm.callback.ImCallback;
import com.alibaba.openatm.callback.ImListMessageCallback;
import com.alibaba.openatm.model.ImConversation;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.model.ImMsgSearchRemoteParams;
import com.alibaba.openatm.model.ImMsgSearchRemoteResult;
import com.alibaba.openatm.model.ImSearchMessageModel;
import com.alibaba.openatm.model.ImTarget;
import com.alibaba.openatm.openim.model.IMsgStructElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The messages of one account: sending (text, mentions, cards, media, forwards), loading and
 * searching a conversation's history, read marks, recall and delete, and the listeners of a
 * conversation's message changes.
 */
public interface ImMessageService {

    /**
     * Listeners are registered per conversation id; a removal should pass the same id that was
     * used when adding.
     */
    void addMessageChangedListener(String conversationId, MessageChangeListener listener);

    void removeMessageChangedListener(String conversationId, MessageChangeListener listener);

    /**
     * The content-specific sends, down to sendAssets, report through MessageSendCallback, which
     * also receives progress. sendMessage, sendLocalMessage and forwardMessageWithCallback use
     * ImCallback<ImMessage> instead.
     */
    void sendText(String text, ImTarget target, ImMsgInfo msgInfo, MessageSendCallback sendCallback);

    void sendAtMsg(List<IMsgStructElement> msgStructElements, ImTarget target, ImMsgInfo msgInfo, MessageSendCallback sendCallback);

    void sendCard(String cardUrl, ImTarget target, ImMsgInfo msgInfo, MessageSendCallback sendCallback);

    /**
     * The second card overload takes the card's fields as a map together with a numeric card type,
     * instead of a card URL.
     */
    void sendCard(Map<String, String> cardParams, int cardType, ImTarget target, ImMsgInfo msgInfo, MessageSendCallback sendCallback);

    void sendAssets(MediaAsset asset, boolean compress, ImTarget target, ImMsgInfo msgInfo, MessageSendCallback sendCallback);

    void sendMessage(ImMessage message, ImCallback<ImMessage> callback, TrackFrom trackFrom);

    void sendLocalMessage(ImMessage localMessage, ImCallback<ImMessage> callback, TrackFrom trackFrom);

    /**
     * A resend names the message by id and needs the target again.
     */
    void resendMessage(String messageId, ImTarget target, MessageSendCallback sendCallback, TrackFrom trackFrom);

    void forwardMessage(ImMessage msg, ImTarget target, MessageSendCallback sendCallback, TrackFrom trackFrom);

    /**
     * The ImCallback counterpart of forwardMessage.
     */
    void forwardMessageWithCallback(ImMessage source, ImTarget target, ImCallback<ImMessage> callback, TrackFrom trackFrom);

    void deleteMessage(ImMessage message, ImCallback<?> callback);

    void recallMessage(ImMessage message, ImCallback<?> callback);

    /** The messages of the conversation loaded so far, null when none were. */
    ArrayList<ImMessage> getAllLoadMessages(String conversationId);

    void updateCurrentMessages(String conversationId, ArrayList<ImMessage> messages);

    ImMessage getMessage(String messageId, String conversationId);

    void getMessage(String messageId, String clientId, String conversationId, ImCallback<ImMessage> callback);

    void loadMessageList(String cId, ImConversation chatConv, ChatSearchArgs args, ImCallback<ArrayList<ImMessage>> callback, TrackFrom trackFrom);

    void loadMessagesContinuously(LoadMessageArgs args, ImCallback<LoadMessageResult> callback);

    void loadMoreMessages(String cId, ImCallback<ArrayList<ImMessage>> callback, TrackFrom trackFrom);

    void loadNewMessage(String cId, ImCallback<ArrayList<ImMessage>> callback, TrackFrom trackFrom);

    /**
     * The next and previous listings page from a cursor in the given direction, count messages at
     * a time.
     */
    void loadNextMessage(String cId, long cursor, int count, ImCallback<ArrayList<ImMessage>> callback, TrackFrom trackFrom);

    /**
     * The sync-remote variants answer through ImListMessageCallback rather than ImCallback.
     */
    void listNextMessagesForSyncRemote(String cId, long cursor, int count, ImListMessageCallback callback, TrackFrom trackFrom);

    void listPreviousMessagesForSyncRemote(String cId, long cursor, int count, ImListMessageCallback callback, TrackFrom trackFrom);

    /**
     * This listener form also reports whether more messages exist; the overload below drops that.
     */
    void listPreviousMessagePure(String cId, int num, ImMessageServiceDT.OnPaasMessageResultListener listener, TrackFrom trackFrom);

    /** The latest num messages of the conversation, as a list (an error with the SDK's code). */
    default void listPreviousMessagePure(String cId, int num, ImCallback<List<ImMessage>> callback, TrackFrom trackFrom) {
        // The callback is called without a null check, so callers must pass one.
        listPreviousMessagePure(cId, num, new ImMessageServiceDT.OnPaasMessageResultListener() {
            @Override
            public void onError(String errCode, String errMessage) {
                // The SDK's error code becomes the exception message, and its message text is
                // passed as errorMsg.
                callback.onError(new IllegalStateException(errCode), errMessage);
            }

            @Override
            public void onMessageResult(java.util.ArrayList<ImMessage> messages, boolean hasMore) {
                // The ArrayList is passed on as the List without copying; hasMore is discarded.
                callback.onSuccess(messages);
            }
        }, trackFrom);
    }

    void markMessageRead(String conversationId, ImMessage message, ImCallback<?> callback);

    /**
     * The list form takes ids and a raw ImCallback; the single form takes the message.
     */
    void markMessageRead(String conversationId, List<String> messageIds, ImCallback callback);

    void searchMessage(String keyword, String conversationId, ImCallback<ArrayList<ImMessage>> callback);

    /**
     * Unlike searchMessage, results come as search models, the same callback type that
     * DTSearchMessagesListener fills page by page.
     */
    void searchMessages(String keyword, String cId, ImCallback<ArrayList<ImSearchMessageModel>> callback);

    /**
     * Searches on the server through remote params and a remote result type, not local storage.
     */
    void searchNetworkMessages(ImMsgSearchRemoteParams params, ImCallback<ImMsgSearchRemoteResult> callback);

    void setInputStatus(String conversationId, String targetAliId, int status);

    /**
     * One tracking entry for both outcomes: success selects which, and t carries the failure.
     */
    void trackSent(ImMsgInfo msgInfo, ImMessage message, String targetAliId, long costTime, boolean success, Throwable t);

    void updateLocalMessagesBizInfo(AIMMsgBizUpdateInfo info);

    void updateMessageLocalExt(ImMessage message, HashMap<String, String> updateLocalExt, ImCallback<Boolean> callback);

    /** New messages the engine stored for the account. */
    void onMsgAdded(List<AIMMessage> aimMessages);
}
