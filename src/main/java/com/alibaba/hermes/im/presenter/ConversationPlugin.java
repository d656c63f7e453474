package com.alibaba.hermes.im.presenter;

import androidx.annotation.Nullable;

import com.alibaba.hermes.im.model.ConversationModel;

import java.util.List;

/**
 * A source of an account's conversations: the presenter loads them and hands them to its viewer.
 */
public interface ConversationPlugin {

    ConversationPresenter createConversationPresenter(String selfAliId, ConversationViewer viewer);

    interface ConversationPresenter {
        /** Loads the conversations again and shows them. */
        void requestUpdate();

        void onDestroy();
    }

    interface ConversationViewer {
        void showConversation(@Nullable List<ConversationModel> dataList);
    }
}
