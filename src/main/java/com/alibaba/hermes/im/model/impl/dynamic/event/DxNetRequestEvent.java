package com.alibaba.hermes.im.model.impl.dynamic.event;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.hermes.im.control.IInputPluginView;
import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.intl.android.freeblock.event.FbEventData;
import com.alibaba.openatm.model.ImMessage;

/**
 * A button that asks the server to act on the card: the card is loaded again so it shows the server's new state.
 */
public class DxNetRequestEvent extends DxCardBusinessEventFactory.IDxCardBusinessEvent {

    @Override
    public void onSend(@Nullable IInputPluginView.OnChildInputViewAction action, @Nullable ImMessage imMessage, FbEventData eventData,
                       PresenterChat presenterChat) {
        if (imMessage != null && presenterChat != null) {
            refreshCard(imMessage, presenterChat);
        }
    }
}
