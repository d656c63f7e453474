/*
 * Declares operations that either answer through an ImCallback or return at once
 * (findConversationById, findConversationByTargetAliId, getUnreadNum(String), getTotalUnReadNum,
 * getLatestEventTime, isP2pConversationExist). Changes to the list reach registered callbacks as
 * lists of ConversationUpdateEvent, each one an add, remove or update. Listeners come in
 * add/remove or register/unregister pairs. Several callback calls also take a TrackFrom.
 */
package com.alibaba.im.common.conversation;

import android.alibaba.track.base.model.TrackFrom;

import com.alibaba.android.intl.imbase.chat.pojo.BaseChatParam;
import com.alibaba.dingpaas.aim.AIMConversation;
import com.alibaba.im.common.conversation.model.RecentContactConv;
import com.alibaba.openatm.callback.ImCallback;
import com.alibaba.openatm.callback.ImInputStatusChangedListener;
import com.alibaba.openatm.callback.ImUnreadChangeListener;
import com.alibaba.openatm.model.ImConversation;
import com.alibaba.openatm.openim.model.AllConvUnread;
import com.alibaba.openatm.openim.model.InputContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The conversations of one account: listing, finding and creating them, unread counts, drafts,
 * mute and pin, and the listeners of their changes and of the other side's typing.
 */
public interface ImConversationService {

    /**
     * A single call can deliver several changes at once, so handlers should loop over the list
     * rather than read only its first event.
     */
    void addConversationListener(ImCallback<List<ConversationUpdateEvent>> callback);

    void removeConversationListener(ImCallback<List<ConversationUpdateEvent>> callback);

    /**
     * These listeners are registered per conversation id, so removal has to name the same
     * conversation id as the add.
     */
    void addInputStatusChangeListener(String conversationId, ImInputStatusChangedListener listener);

    void removeInputStatusChangeListener(String conversationId, ImInputStatusChangedListener listener);

    /** The single chat with the parameters' target, made when it does not exist yet. */
    void createConversation(BaseChatParam chatParam, ImCallback<ImConversation> callback, TrackFrom trackFrom);

    void createConversationDraft(String conversationId, InputContent content, ImCallback<Boolean> callback);

    void deleteConversation(String cId, ImCallback<Boolean> callback, TrackFrom trackFrom);

    void deleteConversationDraft(String conversationId, ImCallback<Boolean> callback);

    /** From the conversations in memory only; null when not there. */
    ImConversation findConversationById(String cId);

    /**
     * Answers at once with no callback, like findConversationById, so it can only return what is
     * already at hand.
     */
    ImConversation findConversationByTargetAliId(String targetAliId);

    /**
     * Unlike findConversationById, answers through the callback. The other overload adds a
     * useCache flag.
     */
    void getConversationById(String cId, ImCallback<ImConversation> callback, TrackFrom trackFrom);

    void getConversationById(String cId, boolean useCache, ImCallback<ImConversation> callback, TrackFrom trackFrom);

    void getConversationDraft(String conversationId, ImCallback<InputContent> callback);

    /**
     * Gives the same AllConvUnread type that getTotalUnReadNum returns directly. The overload
     * below adds the countBlock and countMute flags.
     */
    void getConversationsUnreadCount(ImCallback<AllConvUnread> callback, TrackFrom trackFrom);

    void getConversationsUnreadCount(boolean countBlock, boolean countMute, ImCallback<AllConvUnread> callback, TrackFrom trackFrom);

    long getLatestEventTime();

    void getRemoteConversations(ArrayList<String> cIds, ImCallback<List<ImConversation>> callback, TrackFrom trackFrom);

    AllConvUnread getTotalUnReadNum();

    int getUnreadNum(String conversationId);

    /**
     * The callback form of getUnreadNum(String), with a useCache flag and a TrackFrom.
     */
    void getUnreadNum(String cId, boolean useCache, ImCallback<Integer> callback, TrackFrom trackFrom);

    void isMute(String conversationId, ImCallback<Boolean> callback);

    boolean isP2pConversationExist(String targetAliId);

    void listConversationAliIds(int count, ImCallback<List<RecentContactConv>> callback, TrackFrom trackFrom);

    void listConversations(int count, int dataType, ImCallback<List<ImConversation>> callback, TrackFrom trackFrom);

    void listConversationsSample(int count, int dataType, ImCallback<List<ImConversation>> callback, TrackFrom trackFrom);

    /**
     * The callback is typed with a wildcard, so the result it receives carries no declared type.
     */
    void markAllReaded(ImCallback<?> callback);

    void markConversationRead(String conversationId);

    void mute(String conversationId, ImCallback<Boolean> callback);

    void unmute(String conversationId, ImCallback<Boolean> callback);

    void pinConversation(String conversationId, ImCallback<Boolean> callback);

    void unpinConversation(String conversationId, ImCallback<Boolean> callback);

    void registerUnreadChangeListener(ImUnreadChangeListener listener);

    void unregisterUnreadChangeListener(ImUnreadChangeListener listener);

    void removeLocalConversation(String cId, ImCallback<Boolean> callback);

    /**
     * Takes an AIMConversation from the dingpaas engine rather than an ImConversation.
     */
    void updateCacheConversation(AIMConversation conversation);

    void updateLocalExtension(String cId, HashMap<String, String> extensions);
}
