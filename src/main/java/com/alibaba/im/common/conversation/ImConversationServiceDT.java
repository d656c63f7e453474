package com.alibaba.im.common.conversation;

import android.alibaba.track.base.model.TrackFrom;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.android.intl.imbase.chat.pojo.BaseChatParam;
import com.alibaba.dingpaas.aim.AIMConvGetConvListener;
import com.alibaba.dingpaas.aim.AIMConvService;
import com.alibaba.dingpaas.aim.AIMConvServiceCompleteListener;
import com.alibaba.dingpaas.aim.AIMConversation;
import com.alibaba.dingpaas.base.DPSError;
import com.alibaba.im.common.ImEngine;
import com.alibaba.im.common.conversation.model.RecentContactConv;
import com.alibaba.openatm.callback.ImCallback;
import com.alibaba.openatm.callback.ImInputStatusChangedListener;
import com.alibaba.openatm.callback.ImUnreadChangeListener;
import com.alibaba.openatm.exception.ImException;
import com.alibaba.openatm.model.ImConversation;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.model.ImUser;
import com.alibaba.openatm.openim.factory.PaasMessageUtils;
import com.alibaba.openatm.openim.factory.WxImUserFactory;
import com.alibaba.openatm.openim.model.AllConvUnread;
import com.alibaba.openatm.openim.model.InputContent;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Conversations of one account on the IM PaaS (AIMConvService of the engine's DTImCore), with a cache of
 * the conversations last read, and the listeners of conversation, unread and input-status changes.
 */
public class ImConversationServiceDT implements ImConversationService {

    private static final String TAG = "ImConversationServiceDT";
    private static final int ALL = Integer.MAX_VALUE;

    protected final ImEngine mImEngine;
    private final Map<String, ImConversation> mCache = new ConcurrentHashMap<>();
    private final List<ImCallback<List<ConversationUpdateEvent>>> mConversationListeners = new CopyOnWriteArrayList<>();
    private final List<ImUnreadChangeListener> mUnreadListeners = new CopyOnWriteArrayList<>();
    private final Map<String, List<ImInputStatusChangedListener>> mInputStatusListeners = new ConcurrentHashMap<>();

    public ImConversationServiceDT(ImEngine imEngine) {
        mImEngine = imEngine;
        // a received message brings its conversation (new, or with a new last message) to the listeners
        imEngine.getLoginService().registerMessagePushListener(message -> refresh(message.getConversationId(), true));
    }

    private String selfAliId() {
        return mImEngine.getAliId();
    }

    @Nullable
    private AIMConvService convService(@Nullable ImCallback<?> callback) {
        AIMConvService service = mImEngine.getDTImCore().getConvService();
        if (service == null && callback != null) {
            callback.onError(new ImException("conversation service unavailable, aliId=" + selfAliId()), "convServiceNull");
        }
        return service;
    }

    /** The conversation as the app sees it, cached by its cid. */
    private ImConversation convert(AIMConversation conversation) {
        ImConversation converted = new DTConversation(selfAliId(), conversation);
        mCache.put(conversation.cid, converted);
        return converted;
    }

    private ArrayList<ImConversation> convert(List<AIMConversation> conversations) {
        ArrayList<ImConversation> result = new ArrayList<>();
        if (conversations != null) {
            for (AIMConversation conversation : conversations) {
                result.add(convert(conversation));
            }
        }
        return result;
    }

    private void notifyConversations(int type, List<ImConversation> conversations) {
        if (conversations.isEmpty()) {
            return;
        }
        List<ConversationUpdateEvent> events = new ArrayList<>();
        for (ImConversation conversation : conversations) {
            events.add(new ConversationUpdateEvent(selfAliId(), type, conversation.getId(), conversation));
        }
        for (ImCallback<List<ConversationUpdateEvent>> listener : mConversationListeners) {
            listener.onSuccess(events);
        }
    }

    /** Reads the conversation again, tells the conversation listeners and, when asked, the unread listeners. */
    private void refresh(String cId, boolean unreadChanged) {
        fetch(cId, new ImCallback<ImConversation>() {
            @Override
            public void onSuccess(@Nullable ImConversation result) {
                if (result != null) {
                    notifyConversations(ConversationUpdateEvent.TYPE_UPDATE, Collections.singletonList(result));
                }
                if (unreadChanged && !mUnreadListeners.isEmpty()) {
                    AllConvUnread unread = getTotalUnReadNum();
                    for (ImUnreadChangeListener listener : mUnreadListeners) {
                        listener.onUnreadChanged(unread);
                    }
                }
            }

            @Override
            public void onError(Throwable throwable, @Nullable String errorMsg) {
                ImLog.eConv(TAG, "refresh failed. cId=" + cId + ",error=" + errorMsg);
            }
        });
    }

    private void fetch(String cId, ImCallback<ImConversation> callback) {
        AIMConvService service = convService(callback);
        if (service == null) {
            return;
        }
        service.getConversations(new ArrayList<>(Collections.singletonList(cId)), new AIMConvGetConvListener() {
            @Override
            public void onSuccess(ArrayList<AIMConversation> conversations) {
                callback.onSuccess(conversations == null || conversations.isEmpty() ? null : convert(conversations.get(0)));
            }

            @Override
            public void onFailure(DPSError error) {
                callback.onError(new ImException(String.valueOf(error)), String.valueOf(error));
            }
        });
    }

    private void listAll(int count, ImCallback<List<ImConversation>> callback) {
        AIMConvService service = convService(callback);
        if (service == null) {
            return;
        }
        service.listLocalConversationsWithOffset(0, count, new AIMConvGetConvListener() {
            @Override
            public void onSuccess(ArrayList<AIMConversation> conversations) {
                callback.onSuccess(convert(conversations));
            }

            @Override
            public void onFailure(DPSError error) {
                callback.onError(new ImException(String.valueOf(error)), String.valueOf(error));
            }
        });
    }

    /** Runs an order on the conversation; on success the conversation is read again and the listeners told. */
    private void order(String cId, @Nullable ImCallback<Boolean> callback, boolean unreadChanged, Order order) {
        AIMConvService service = convService(callback);
        if (service == null) {
            return;
        }
        order.run(service, new AIMConvServiceCompleteListener() {
            @Override
            public void onSuccess() {
                refresh(cId, unreadChanged);
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onFailure(DPSError error) {
                if (callback != null) {
                    callback.onError(new ImException(String.valueOf(error)), String.valueOf(error));
                }
            }
        });
    }

    private interface Order {
        void run(AIMConvService service, AIMConvServiceCompleteListener listener);
    }

    @Override
    public void addConversationListener(ImCallback<List<ConversationUpdateEvent>> callback) {
        if (callback != null && !mConversationListeners.contains(callback)) {
            mConversationListeners.add(callback);
        }
    }

    @Override
    public void removeConversationListener(ImCallback<List<ConversationUpdateEvent>> callback) {
        mConversationListeners.remove(callback);
    }

    @Override
    public void addInputStatusChangeListener(String conversationId, ImInputStatusChangedListener listener) {
        if (conversationId == null || listener == null) {
            return;
        }
        List<ImInputStatusChangedListener> listeners = mInputStatusListeners.get(conversationId);
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<>();
            mInputStatusListeners.put(conversationId, listeners);
        }
        listeners.add(listener);
    }

    @Override
    public void removeInputStatusChangeListener(String conversationId, ImInputStatusChangedListener listener) {
        List<ImInputStatusChangedListener> listeners = conversationId != null ? mInputStatusListeners.get(conversationId) : null;
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    @Override
    public void createConversation(BaseChatParam chatParam, ImCallback<ImConversation> callback, @Nullable TrackFrom trackFrom) {
        AIMConvService service = convService(callback);
        if (service == null) {
            return;
        }
        service.createSingleConversation(ImUtils.PAAS_BIZ_TYPE, ImUtils.getDPSUserId(chatParam.getTargetAliId()), new AIMConvGetConvListener() {
            @Override
            public void onSuccess(ArrayList<AIMConversation> conversations) {
                ImConversation conversation = conversations.isEmpty() ? null : convert(conversations.get(0));
                if (conversation != null) {
                    notifyConversations(ConversationUpdateEvent.TYPE_ADD, Collections.singletonList(conversation));
                }
                callback.onSuccess(conversation);
            }

            @Override
            public void onFailure(DPSError error) {
                callback.onError(new ImException(String.valueOf(error)), String.valueOf(error));
            }
        });
    }

    @Override
    public void createConversationDraft(String conversationId, InputContent content, ImCallback<Boolean> callback) {
        String draft = content != null ? content.toDraft() : "";
        order(conversationId, callback, false, (service, listener) -> service.updateDraftMessage(conversationId, draft, listener));
    }

    @Override
    public void deleteConversation(String cId, ImCallback<Boolean> callback, @Nullable TrackFrom trackFrom) {
        AIMConvService service = convService(callback);
        if (service == null) {
            return;
        }
        service.remove(cId, new AIMConvServiceCompleteListener() {
            @Override
            public void onSuccess() {
                ImConversation removed = mCache.remove(cId);
                if (removed != null) {
                    notifyConversations(ConversationUpdateEvent.TYPE_REMOVE, Collections.singletonList(removed));
                }
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onFailure(DPSError error) {
                if (callback != null) {
                    callback.onError(new ImException(String.valueOf(error)), String.valueOf(error));
                }
            }
        });
    }

    @Override
    public void deleteConversationDraft(String conversationId, ImCallback<Boolean> callback) {
        order(conversationId, callback, false, (service, listener) -> service.updateDraftMessage(conversationId, "", listener));
    }

    @Override
    public ImConversation findConversationById(String cId) {
        return cId != null ? mCache.get(cId) : null;
    }

    @Override
    public ImConversation findConversationByTargetAliId(String targetAliId) {
        if (TextUtils.isEmpty(targetAliId)) {
            return null;
        }
        for (ImConversation conversation : mCache.values()) {
            ImUser user = conversation.getUser();
            if (user != null && targetAliId.equals(user.getAliId())) {
                return conversation;
            }
        }
        return null;
    }

    @Override
    public void getConversationById(String cId, ImCallback<ImConversation> callback, @Nullable TrackFrom trackFrom) {
        fetch(cId, callback);
    }

    /** With useCache, a cached conversation answers at once; otherwise it is read from the service. */
    @Override
    public void getConversationById(String cId, boolean useCache, ImCallback<ImConversation> callback, @Nullable TrackFrom trackFrom) {
        ImConversation cached = useCache ? findConversationById(cId) : null;
        if (cached != null) {
            callback.onSuccess(cached);
        } else {
            fetch(cId, callback);
        }
    }

    @Override
    public void getConversationDraft(String conversationId, ImCallback<InputContent> callback) {
        fetch(conversationId, new ImCallback<ImConversation>() {
            @Override
            public void onSuccess(@Nullable ImConversation result) {
                String draft = result != null ? result.getDraftContent() : null;
                if (draft == null) {
                    callback.onSuccess(null);
                    return;
                }
                // A structured draft keeps its structure; any other draft is plain text.
                String struct = InputContent.resolveStructContent(draft);
                callback.onSuccess(struct != null ? new InputContent(InputContent.TYPE_STRUCT, struct)
                        : new InputContent(InputContent.TYPE_TEXT, draft));
            }

            @Override
            public void onError(Throwable throwable, @Nullable String errorMsg) {
                callback.onError(throwable, errorMsg);
            }
        });
    }

    @Override
    public void getConversationsUnreadCount(ImCallback<AllConvUnread> callback, @Nullable TrackFrom trackFrom) {
        getConversationsUnreadCount(false, false, callback, trackFrom);
    }

    /** Unread messages and conversations with unread messages over all conversations; muted ones only with countMute. */
    @Override
    public void getConversationsUnreadCount(boolean countBlock, boolean countMute, ImCallback<AllConvUnread> callback, @Nullable TrackFrom trackFrom) {
        listAll(ALL, new ImCallback<List<ImConversation>>() {
            @Override
            public void onSuccess(@Nullable List<ImConversation> result) {
                callback.onSuccess(count(result, countMute));
            }

            @Override
            public void onError(Throwable throwable, @Nullable String errorMsg) {
                callback.onError(throwable, errorMsg);
            }
        });
    }

    private static AllConvUnread count(@Nullable Iterable<ImConversation> conversations, boolean countMute) {
        int unreadNum = 0;
        int unreadConvNum = 0;
        if (conversations != null) {
            for (ImConversation conversation : conversations) {
                if (conversation.getUnreadNum() > 0 && (countMute || !conversation.isMute())) {
                    unreadNum += conversation.getUnreadNum();
                    unreadConvNum++;
                }
            }
        }
        return new AllConvUnread(unreadNum, unreadConvNum);
    }

    @Override
    public long getLatestEventTime() {
        long latest = 0;
        for (ImConversation conversation : mCache.values()) {
            latest = Math.max(latest, conversation.getModifyTime());
        }
        return latest;
    }

    @Override
    public void getRemoteConversations(ArrayList<String> cIds, ImCallback<List<ImConversation>> callback, @Nullable TrackFrom trackFrom) {
        AIMConvService service = convService(callback);
        if (service == null) {
            return;
        }
        service.getConversations(cIds, new AIMConvGetConvListener() {
            @Override
            public void onSuccess(ArrayList<AIMConversation> conversations) {
                callback.onSuccess(convert(conversations));
            }

            @Override
            public void onFailure(DPSError error) {
                callback.onError(new ImException(String.valueOf(error)), String.valueOf(error));
            }
        });
    }

    /** Unread counts of the cached conversations, muted ones left out. */
    @Override
    public AllConvUnread getTotalUnReadNum() {
        return count(mCache.values(), false);
    }

    @Override
    public int getUnreadNum(String conversationId) {
        ImConversation conversation = findConversationById(conversationId);
        return conversation != null ? conversation.getUnreadNum() : 0;
    }

    @Override
    public void getUnreadNum(String cId, boolean useCache, ImCallback<Integer> callback, @Nullable TrackFrom trackFrom) {
        getConversationById(cId, useCache, new ImCallback<ImConversation>() {
            @Override
            public void onSuccess(@Nullable ImConversation result) {
                callback.onSuccess(result != null ? result.getUnreadNum() : 0);
            }

            @Override
            public void onError(Throwable throwable, @Nullable String errorMsg) {
                callback.onError(throwable, errorMsg);
            }
        }, trackFrom);
    }

    @Override
    public void isMute(String conversationId, ImCallback<Boolean> callback) {
        fetch(conversationId, new ImCallback<ImConversation>() {
            @Override
            public void onSuccess(@Nullable ImConversation result) {
                callback.onSuccess(result != null && result.isMute());
            }

            @Override
            public void onError(Throwable throwable, @Nullable String errorMsg) {
                callback.onError(throwable, errorMsg);
            }
        });
    }

    @Override
    public boolean isP2pConversationExist(String targetAliId) {
        return findConversationByTargetAliId(targetAliId) != null;
    }

    /** The other user, chat token and last change of the newest conversations. */
    @Override
    public void listConversationAliIds(int count, ImCallback<List<RecentContactConv>> callback, @Nullable TrackFrom trackFrom) {
        listAll(count, new ImCallback<List<ImConversation>>() {
            @Override
            public void onSuccess(@Nullable List<ImConversation> result) {
                List<RecentContactConv> contacts = new ArrayList<>();
                if (result != null) {
                    for (ImConversation conversation : result) {
                        ImUser user = conversation.getUser();
                        if (user != null && !TextUtils.isEmpty(user.getAliId())) {
                            contacts.add(new RecentContactConv(user.getAliId(),
                                    conversation.getExtension().get("chatToken"), conversation.getModifyTime()));
                        }
                    }
                }
                callback.onSuccess(contacts);
            }

            @Override
            public void onError(Throwable throwable, @Nullable String errorMsg) {
                callback.onError(throwable, errorMsg);
            }
        });
    }

    /** The newest count conversations; a count of 0 or less (the conversation list's full fetch) reads them all. */
    @Override
    public void listConversations(int count, int dataType, ImCallback<List<ImConversation>> callback, @Nullable TrackFrom trackFrom) {
        listAll(count > 0 ? count : ALL, callback);
    }

    @Override
    public void listConversationsSample(int count, int dataType, ImCallback<List<ImConversation>> callback, @Nullable TrackFrom trackFrom) {
        listAll(count, callback);
    }

    @Override
    public void markAllReaded(ImCallback<?> callback) {
        listAll(ALL, new ImCallback<List<ImConversation>>() {
            @Override
            public void onSuccess(@Nullable List<ImConversation> result) {
                if (result != null) {
                    for (ImConversation conversation : result) {
                        if (conversation.getUnreadNum() > 0) {
                            markConversationRead(conversation.getId());
                        }
                    }
                }
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError(Throwable throwable, @Nullable String errorMsg) {
                if (callback != null) {
                    callback.onError(throwable, errorMsg);
                }
            }
        });
    }

    @Override
    public void markConversationRead(String conversationId) {
        order(conversationId, null, true, (service, listener) -> service.clearRedPoint(conversationId, listener));
    }

    @Override
    public void mute(String conversationId, ImCallback<Boolean> callback) {
        mute(conversationId, true, callback);
    }

    public void mute(String conversationId, boolean isMute, ImCallback<Boolean> callback) {
        order(conversationId, callback, true, (service, listener) -> service.mute(conversationId, isMute, listener));
    }

    @Override
    public void unmute(String conversationId, ImCallback<Boolean> callback) {
        mute(conversationId, false, callback);
    }

    @Override
    public void pinConversation(String conversationId, ImCallback<Boolean> callback) {
        order(conversationId, callback, false, (service, listener) -> service.setTop(conversationId, true, listener));
    }

    @Override
    public void unpinConversation(String conversationId, ImCallback<Boolean> callback) {
        order(conversationId, callback, false, (service, listener) -> service.setTop(conversationId, false, listener));
    }

    @Override
    public void registerUnreadChangeListener(ImUnreadChangeListener listener) {
        if (listener != null && !mUnreadListeners.contains(listener)) {
            mUnreadListeners.add(listener);
        }
    }

    @Override
    public void unregisterUnreadChangeListener(ImUnreadChangeListener listener) {
        mUnreadListeners.remove(listener);
    }

    /** Hides the conversation on this device only. */
    @Override
    public void removeLocalConversation(String cId, @Nullable ImCallback<Boolean> callback) {
        deleteConversation(cId, callback, null);
    }

    @Override
    public void updateCacheConversation(AIMConversation conversation) {
        if (conversation != null && conversation.cid != null) {
            notifyConversations(ConversationUpdateEvent.TYPE_UPDATE, Collections.singletonList(convert(conversation)));
        }
    }

    @Override
    public void updateLocalExtension(String cId, HashMap<String, String> extensions) {
        order(cId, null, false, (service, listener) -> service.updateLocalExtension(cId, extensions, listener));
    }

    /** Keeps the conversations (e.g. of a list read elsewhere) in the cache. */
    public void saveConversationList(@Nullable List<AIMConversation> convs) {
        if (convs != null) {
            for (AIMConversation conversation : convs) {
                if (conversation != null && conversation.cid != null) {
                    convert(conversation);
                }
            }
        }
    }

    /** A conversation of the PaaS as the app sees it; the other user is the member that is not the self account. */
    static final class DTConversation implements ImConversation {
        private final String selfAliId;
        private final AIMConversation conversation;
        private final ImUser user;

        DTConversation(String selfAliId, @NonNull AIMConversation conversation) {
            this.selfAliId = selfAliId;
            this.conversation = conversation;
            String target = null;
            for (int i = 0; i < conversation.userids.size() && target == null; i++) {
                String uid = conversation.userids.get(i).uid;
                if (uid != null && !uid.equals(selfAliId)) {
                    target = uid;
                }
            }
            this.user = target != null ? WxImUserFactory.createContactById(selfAliId, null, target) : null;
        }

        @Override
        public String getId() {
            return conversation.cid;
        }

        @Override
        public String getSelfAliId() {
            return selfAliId;
        }

        @Override
        public ImUser getUser() {
            return user;
        }

        @Override
        public Map<String, String> getExtension() {
            return conversation.getExtension();
        }

        @Override
        public Map<String, String> getUserExtension() {
            return conversation.getUserExtension();
        }

        /** The PaaS keeps local values in the record's user extension (see updateLocalExtension). */
        @Override
        public Map<String, String> getLocalExt() {
            return conversation.getUserExtension();
        }

        @Override
        public long getModifyTime() {
            return conversation.modifyTime;
        }

        @Override
        public boolean isTop() {
            return conversation.topRank > 0;
        }

        @Override
        public boolean isMute() {
            return conversation.muteNotification;
        }

        @Override
        public int getUnreadNum() {
            return conversation.redPoint;
        }

        @Override
        public String getDraftContent() {
            return conversation.draft;
        }

        @Override
        public ImMessage getLatestMessage() {
            return conversation.lastMsg != null ? PaasMessageUtils.convertMessageByAIM(selfAliId, conversation.lastMsg) : null;
        }
    }
}
