/*
 * Card event that flips the message's local "faqExpand" flag, saves it and redraws the card. This
 * flag is kept apart from the general "expand" flag.
 */
package com.alibaba.hermes.im.model.impl.dynamic.event;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.hermes.im.control.IInputPluginView;
import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.intl.android.freeblock.event.FbEventData;
import com.alibaba.openatm.model.ImMessage;

import com.alibaba.im.common.ImEngine;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens or closes the answers of an FAQ card: the state is kept with the message and the card is drawn again.
 */
public class DxFaqExpandToggleEvent extends DxCardBusinessEventFactory.IDxCardBusinessEvent {

    @Override
    public void onSend(@Nullable IInputPluginView.OnChildInputViewAction action, @Nullable ImMessage imMessage, FbEventData eventData,
                       PresenterChat presenterChat) {
        if (imMessage == null || presenterChat == null) {
            return;
        }
        Map<String, String> local = imMessage.getMessageElement().getLocalExtra();
        // Any value other than "true", including no value, counts as folded, so the first tap
        // stores "true" and the next stores "false".
        boolean expanded = "true".equals(local.get("faqExpand"));
        HashMap<String, String> update = new HashMap<>();
        update.put("faqExpand", String.valueOf(!expanded));
        // Only the changed key is written into the message's local extra and passed to the engine,
        // and other local keys stay as they are.
        local.putAll(update);
        ImEngine.withAliId(presenterChat.getSelfAliId()).getImMessageService().updateMessageLocalExt(imMessage, update, null);
        refreshCard(imMessage, presenterChat);
    }
}
