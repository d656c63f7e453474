/*
 * Card event that deletes the tapped card's message through the IM engine of the chat's own
 * account.
 */
package com.alibaba.hermes.im.model.impl.dynamic.event;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.hermes.im.control.IInputPluginView;
import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.intl.android.freeblock.event.FbEventData;
import com.alibaba.openatm.model.ImMessage;

import com.alibaba.im.common.DeletedMsgHolder;
import com.alibaba.im.common.ImEngine;
import com.alibaba.openatm.callback.ImCallback;

/**
 * Deletes the card's message from the chat.
 */
public class DxDeleteMsgEvent extends DxCardBusinessEventFactory.IDxCardBusinessEvent {

    @Override
    public void onSend(@Nullable IInputPluginView.OnChildInputViewAction action, @Nullable ImMessage imMessage, FbEventData eventData,
                       PresenterChat presenterChat) {
        // Without the message there is nothing to delete, and without the presenter there is no
        // account id to pick the engine.
        if (imMessage == null || presenterChat == null) {
            return;
        }
        ImEngine.withAliId(presenterChat.getSelfAliId()).getImMessageService().deleteMessage(imMessage, new ImCallback() {
            @Override
            public void onSuccess(@Nullable Object result) {
                // The message is recorded in DeletedMsgHolder only after the engine reports
                // success, so a failed delete records nothing.
                DeletedMsgHolder.getInstance().pushMsg(imMessage);
            }

            @Override
            public void onError(Throwable throwable, String errorMsg) {
            }
        });
    }
}
