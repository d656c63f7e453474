/*
 * Counts how often dynamic card messages change height in a chat page, and reports the total when
 * the page closes, while the card performance switch is on. onChatPageCreate builds one
 * CardPerformanceModel per fragment, keyed by its hashCode, and registers a size listener on the
 * chat adapter. onChatPageDestroy takes that model out of the map, unregisters the listener and
 * sends the count with the conversation id. This observer is one shared instance, so the map keeps
 * separate state for pages that are open at the same time.
 */
package com.alibaba.hermes.im.businesssupport;

import android.alibaba.track.base.model.TrackMap;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.alibaba.hermes.im.adapter.ChatAdapter;
import com.alibaba.hermes.im.model.impl.dynamic.DynamicCardDefaultChatType;
import com.alibaba.hermes.im.model.impl.dynamic.DynamicCardMiddleChatType;
import com.alibaba.hermes.im.model.impl.dynamic.DynamicCardSystemChatType;
import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.hermes.im.util.ImBizAbUtils;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;

import java.util.HashMap;

public class DynamicCardBusiness extends ChatLifecycleObserver {
    static final String TAG = "DynamicCardBusiness";
    /**
     * Keyed by fragment.hashCode(), so create and destroy must see the same fragment for the entry
     * and its listener to be removed.
     */
    private final HashMap<Integer, CardPerformanceModel> mCardPerformanceMap = new HashMap<>();

    @Override
    public void onChatPageCreate(PresenterChat presenterChat, ChatAdapter adapter) {
        super.onChatPageCreate(presenterChat, adapter);

        if (ImBizAbUtils.openCardMessagePerformanceRecord()) {
            Fragment fragment = presenterChat.getFragment();
            if (adapter != null && fragment != null) {
                CardPerformanceModel cardPerformanceModel = new CardPerformanceModel();

                mCardPerformanceMap.put(fragment.hashCode(), cardPerformanceModel);

                cardPerformanceModel.conversationId = presenterChat.getConversationId();
                cardPerformanceModel.chatAdapter = adapter;
                // Called on every item size change. Only the three dynamic card chat types are
                // counted; other message kinds are ignored.
                cardPerformanceModel.cardItemSizeChangedListener = (message, existModel, position, newSize, types, typeParams) -> {
                    if (existModel instanceof DynamicCardDefaultChatType || existModel instanceof DynamicCardMiddleChatType || existModel instanceof DynamicCardSystemChatType) {
                        cardPerformanceModel.checkAndUpdateCountOfSizeChange(message.getClientId(), message.getMessageElement().getCardType(), newSize);
                    }
                };
                adapter.addItemSizeChangedListener(cardPerformanceModel.cardItemSizeChangedListener);

                if (ImLog.debug()) {
                    ImLog.dMsg(TAG, "onChatPageCreate:fragment=" + fragment.hashCode() + ",cId=" + cardPerformanceModel.conversationId);
                }
            }
        }
    }

    @Override
    public void onChatPageDestroy(PresenterChat presenterChat) {
        if (ImBizAbUtils.openCardMessagePerformanceRecord()) {
            Fragment fragment = presenterChat.getFragment();
            if (fragment != null) {
                // remove returns null when no model was made at create time (the switch was off,
                // or there was no adapter or fragment), and then nothing is reported.
                CardPerformanceModel cardPerformanceModel = mCardPerformanceMap.remove(fragment.hashCode());
                if (cardPerformanceModel != null) {
                    cardPerformanceModel.chatAdapter.removeItemSizeChangedListener(cardPerformanceModel.cardItemSizeChangedListener);

                    // Clearing both references drops the model's hold on the adapter and listener
                    // once it is out of the map.
                    cardPerformanceModel.chatAdapter = null;
                    cardPerformanceModel.cardItemSizeChangedListener = null;

                    // The count is sent as a string and is reported even when it is 0.
                    TrackMap backgroundMap = new TrackMap("updateCountOfSizeChange", cardPerformanceModel.updateCountOfSizeChange.toString());
                    if (!TextUtils.isEmpty(cardPerformanceModel.conversationId)) {
                        backgroundMap.addMap("conversationId", cardPerformanceModel.conversationId);
                    }
                    ImUtils.monitorUT("dynamiccard_update_performance", backgroundMap);

                    if (ImLog.debug()) {
                        ImLog.dMsg(TAG, "onChatPageDestroy:fragment=" + fragment.hashCode() + ",cId=" + cardPerformanceModel.conversationId
                            + ",updateCountOfSizeChange=" + cardPerformanceModel.updateCountOfSizeChange);
                    }
                }
            }
        }
    }

    public static class CardPerformanceModel {
        public ChatAdapter chatAdapter;
        public ChatAdapter.IItemSizeChangedListener cardItemSizeChangedListener;
        public String conversationId = "";
        public Integer updateCountOfSizeChange = 0;

        /**
         * Holds the last recorded height per message client id; entries stay until the model
         * itself is dropped.
         */
        private final HashMap<String, Integer> mMessageClientIdToHeight = new HashMap<>();

        private CardPerformanceModel() {
        }

        public void checkAndUpdateCountOfSizeChange(String messageClientId, int cardType, int newSize) {
            if (TextUtils.isEmpty(messageClientId)) {
                return;
            }

            int oldSize = 0;
            if (mMessageClientIdToHeight.get(messageClientId) != null) {
                oldSize = mMessageClientIdToHeight.get(messageClientId);
            }
            if (ImLog.debug()) {
                ImLog.dMsg(TAG, "sizeChange:clientId=" + messageClientId + ",cardType=" + cardType + ",oldH=" + oldSize + ",H=" + newSize);
            }

            // A change counts only when a previous positive height exists. For example, a first
            // report of 120 (old 0) is not counted but is stored; a report of 150 is counted and
            // stored; another 150 changes nothing.
            if (newSize != oldSize && oldSize > 0) {
                updateCountOfSizeChange++;
            }

            // A first report of 0 (old 0) stores nothing, so a later positive height still counts
            // as the first measurement. A drop from 120 to 0 is counted and stores 0, which later
            // reads as having no previous height.
            if (newSize != oldSize || oldSize > 0) {
                mMessageClientIdToHeight.put(messageClientId, newSize);
            }
        }
    }
}
