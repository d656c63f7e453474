/*
 * Card event that sends the button's "text" parameter as a plain text message in the current chat,
 * through the IM engine of the chat's own account.
 */
package com.alibaba.hermes.im.model.impl.dynamic.event;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.hermes.im.control.IInputPluginView;
import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.intl.android.freeblock.event.FbEventData;
import com.alibaba.openatm.model.ImMessage;

import com.alibaba.im.common.ImEngine;
import com.alibaba.im.common.message.ImMsgInfo;
import com.alibaba.im.common.message.MessageSendCallback;
import com.alibaba.im.common.utils.ImTrace;
import com.alibaba.openatm.model.ImTarget;

/**
 * Sends the button's "text" into the chat as the user's message.
 */
public class DxProductRecommendBusinessEvent extends DxCardBusinessEventFactory.IDxCardBusinessEvent {

    @Override
    public void onSend(@Nullable IInputPluginView.OnChildInputViewAction action, @Nullable ImMessage imMessage, FbEventData eventData,
                       PresenterChat presenterChat) {
        String text = DxEventParams.string(eventData, "text");
        // Empty text sends nothing, and the presenter is needed for the account ids and the
        // conversation id.
        if (TextUtils.isEmpty(text) || presenterChat == null) {
            return;
        }
        // The target joins the chat's own account, the other party's account and the conversation,
        // so the message lands in the chat where the card is shown.
        ImTarget target = ImTarget.create(presenterChat.getSelfAliId(), presenterChat.getTargetAliId(), presenterChat.getConversationId());
        ImEngine.withAliId(presenterChat.getSelfAliId()).getImMessageService().sendText(text, target,
                new ImMsgInfo(ImTrace.createFullTrackFrom("DxSendTextMessage")), new MessageSendCallback() {
                    @Override
                    public void onProgress(ImMessage sendMsg, int progress) {
                    }

                    @Override
                    public void onSendMsgSuccess(ImMessage sendMsg) {
                    }

                    @Override
                    public void onSendMsgError(ImMessage errMsg, Throwable e, String reason) {
                    }
                });
    }
}
