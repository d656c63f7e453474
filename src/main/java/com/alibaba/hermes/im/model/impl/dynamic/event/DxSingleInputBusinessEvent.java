package com.alibaba.hermes.im.model.impl.dynamic.event;

import androidx.annotation.Nullable;

import com.alibaba.hermes.im.control.IInputPluginView;
import com.alibaba.intl.android.freeblock.event.FbEventData;
import com.alibaba.openatm.model.ImMessage;

/**
 * A reception card asking for one value: the input box starts with the card's "defaultValue" (empty
 * when it has none) for the user to complete.
 */
public class DxSingleInputBusinessEvent extends DxBaseReceptionEvent {

    @Override
    public String buildSendContent(@Nullable IInputPluginView.OnChildInputViewAction action, ImMessage imMessage, FbEventData eventData) {
        return DxEventParams.string(eventData, "defaultValue");
    }
}
