package com.alibaba.im.common.message;

import androidx.annotation.NonNull;

import com.alibaba.openatm.model.ImMessage;

import java.util.List;

/**
 * Hears the messages shown for one conversation change: messages added or changed (with the
 * change kind, 3 for added), the whole list replaced, or one message's data updated (kind 7 for its
 * extension).
 */
public interface MessageChangeListener {

    void onMessageChanged(String conversationId, List<ImMessage> displayMessageList, ImMessage changedMessage, int changeType);

    void onMessageUpdate(List<ImMessage> displayMessageList);

    void onMessageUpdate(@NonNull ImMessage message, int changeType);
}
