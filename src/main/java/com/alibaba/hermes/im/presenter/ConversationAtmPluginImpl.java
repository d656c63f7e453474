/*
 * Supplies conversation presenters that read one account's conversation list from the IM engine
 * and push it to a viewer. Each presenter subscribes to conversation changes when it is created
 * and answers each change by requesting the list again. requestUpdate wraps each result in
 * ImConversationModel and hands the list to the viewer on the main thread. onDestroy drops the
 * viewer, clears pending posts and unsubscribes, so it should be called once the viewer goes away.
 */
package com.alibaba.hermes.im.presenter;

import android.alibaba.track.base.model.TrackFrom;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.alibaba.hermes.im.model.ConversationModel;
import com.alibaba.hermes.im.model.impl.ImConversationModel;
import com.alibaba.im.common.ImEngine;
import com.alibaba.im.common.conversation.ConversationUpdateEvent;
import com.alibaba.openatm.callback.ImCallback;
import com.alibaba.openatm.model.ImConversation;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversations of one account from the IM engine: all of them on each update, and again
 * whenever the engine reports a conversation change. Results reach the viewer on the main thread.
 */
public class ConversationAtmPluginImpl implements ConversationPlugin {

    @Override
    public ConversationPresenter createConversationPresenter(String selfAliId, ConversationViewer viewer) {
        return new AtmConversationPresenter(selfAliId, viewer);
    }

    /**
     * Holds the account id fixed at creation, a main-thread handler for delivery, and a viewer
     * that becomes null after onDestroy.
     */
    private static class AtmConversationPresenter implements ConversationPresenter {
        private final String mSelfAliId;
        private final Handler mMainHandler = new Handler(Looper.getMainLooper());
        private ConversationViewer mViewer;
        /**
         * Any reported change leads to a full reload through requestUpdate, whatever the events
         * hold.
         */
        private final ImCallback<List<ConversationUpdateEvent>> mChangeListener = new ImCallback<List<ConversationUpdateEvent>>() {
            @Override
            public void onSuccess(@Nullable List<ConversationUpdateEvent> result) {
                requestUpdate();
            }

            @Override
            public void onError(Throwable throwable, @Nullable String errorMsg) {
            }
        };

        AtmConversationPresenter(String selfAliId, ConversationViewer viewer) {
            mSelfAliId = selfAliId;
            mViewer = viewer;
            // An empty account id gives no engine to listen to, so such a presenter never
            // subscribes and requestUpdate does nothing.
            if (!TextUtils.isEmpty(selfAliId)) {
                ImEngine.withAliId(selfAliId).getImConversationService().addConversationListener(mChangeListener);
            }
        }

        @Override
        public void requestUpdate() {
            if (TextUtils.isEmpty(mSelfAliId)) {
                return;
            }
            ImEngine.withAliId(mSelfAliId).getImConversationService().listConversations(0, 1,
                    new ImCallback<List<ImConversation>>() {
                        @Override
                        public void onSuccess(@Nullable List<ImConversation> result) {
                            List<ConversationModel> models = new ArrayList<>();
                            // A null result becomes an empty list, so the viewer is still told
                            // there are no conversations.
                            if (result != null) {
                                for (ImConversation conversation : result) {
                                    models.add(new ImConversationModel(conversation));
                                }
                            }
                            // The models are built on the callback's thread, and only the viewer
                            // call moves to the main thread.
                            mMainHandler.post(() -> {
                                // Checked on the main thread because onDestroy may clear the
                                // viewer after the post was queued.
                                if (mViewer != null) {
                                    mViewer.showConversation(models);
                                }
                            });
                        }

                        @Override
                        public void onError(Throwable throwable, @Nullable String errorMsg) {
                        }
                    }, new TrackFrom("forwardRecent"));
        }

        @Override
        public void onDestroy() {
            mViewer = null;
            // Removing all callbacks drops any list delivery already queued.
            mMainHandler.removeCallbacksAndMessages(null);
            if (!TextUtils.isEmpty(mSelfAliId)) {
                ImEngine.withAliId(mSelfAliId).getImConversationService().removeConversationListener(mChangeListener);
            }
        }
    }
}
