package com.alibaba.hermes.im.businesssupport;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.alibaba.hermes.im.adapter.ChatAdapter;
import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.im.common.message.ImMsgInfo;
import com.alibaba.openatm.model.ImMessage;

import java.util.List;

/**
 * A business that follows the chat page (its life cycle and its messages); each event does
 * nothing unless the business overrides it.
 */
public abstract class ChatLifecycleObserver {

    /** @return true when the business handled the back key */
    public boolean onBackKeyDown() {
        return false;
    }

    public void onChatPageCreate(PresenterChat presenterChat, ChatAdapter adapter) {
    }

    public void onChatPageDestroy(PresenterChat presenterChat) {
    }

    public void onChatPagePause(PresenterChat presenterChat) {
    }

    public void onChatPageResume(PresenterChat presenterChat) {
    }

    public void onChatPageStop(PresenterChat presenterChat) {
    }

    public void onMessagesFirstLoad(Uri intentData, Context context, PresenterChat presenterChat) {
    }

    public void onMessagesLoad(Context context, PresenterChat presenterChat, ImMessage tipsMsg, List<ImMessage> origin,
                               List<ImMessage> last, boolean fetched) {
    }

    public void onMsgReceive(ImMessage imMessage) {
    }

    public void onMsgSent(ImMessage message, boolean isSendText) {
    }

    public void onTextMsgSendBegin(PresenterChat presenterChat, String inputText, @Nullable ImMsgInfo imMsgInfo) {
    }
}
