/*
 * Fallback card event that does nothing to the chat and only reports an unknown-action metric
 * carrying the event's action name and the message id.
 */
package com.alibaba.hermes.im.model.impl.dynamic.event;

import android.alibaba.track.base.model.TrackMap;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.hermes.im.control.IInputPluginView;
import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.intl.android.freeblock.event.FbEventData;
import com.alibaba.openatm.model.ImMessage;

import com.alibaba.openatm.util.ImUtils;

/**
 * A card button this app has no handler for: only reported.
 */
public class DxDefaultBusinessEvent extends DxCardBusinessEventFactory.IDxCardBusinessEvent {

    @Override
    public void onSend(@Nullable IInputPluginView.OnChildInputViewAction action, @Nullable ImMessage imMessage, FbEventData eventData,
                       PresenterChat presenterChat) {
        // Either value may be null, because the event data and the message are each checked before
        // they are read.
        ImUtils.monitorUT("ImDxCardUnknownAction", new TrackMap("action", eventData != null ? eventData.action : null)
                .addMap("msgId", imMessage != null ? imMessage.getId() : null));
    }
}
