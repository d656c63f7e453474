package com.alibaba.hermes.im.presenter;

import android.alibaba.track.base.model.TrackFrom;

import androidx.annotation.Nullable;

import com.alibaba.im.common.model.im.ChatSearchArgs;
import com.alibaba.openatm.callback.ImCallback;
import com.alibaba.openatm.model.ImMessage;

/**
 * The chat presenter of the history page: the page only reads past messages, so it belongs to no
 * conversation, sends nothing and has no input status; loading starts at the first page.
 */
public interface ChatHistoryPresenter extends PresenterChat {

    void loadMessage();

    @Override
    default String getConversationId() {
        return null;
    }

    @Override
    default boolean sendMessage(ImMessage imMessage, ImCallback callback, TrackFrom trackFrom) {
        return false;
    }

    @Override
    default void loadMessage(@Nullable ChatSearchArgs searchArgs, @Nullable TrackFrom trackFrom) {
        loadMessage();
    }

    @Override
    default void setInputStatus(int inputStatus) {
    }
}
