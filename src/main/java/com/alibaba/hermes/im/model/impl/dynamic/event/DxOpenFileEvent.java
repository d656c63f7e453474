/*
 * Card event that sends the button's "url" parameter to the app router, which opens the matching
 * page.
 */
package com.alibaba.hermes.im.model.impl.dynamic.event;

import android.content.Context;
import android.nirvana.core.bus.route.Router;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.hermes.im.control.IInputPluginView;
import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.intl.android.freeblock.event.FbEventData;
import com.alibaba.openatm.model.ImMessage;

/**
 * Opens the file at the button's "url" through the router (web addresses open in the web page).
 */
public class DxOpenFileEvent extends DxCardBusinessEventFactory.IDxCardBusinessEvent {

    @Override
    public void onSend(@Nullable IInputPluginView.OnChildInputViewAction action, @Nullable ImMessage imMessage, FbEventData eventData,
                       PresenterChat presenterChat) {
        String url = DxEventParams.string(eventData, "url");
        // A null event makes the url null, so eventData.view is read only when the event exists. A
        // button without a view is also ignored.
        if (TextUtils.isEmpty(url) || eventData.view == null) {
            return;
        }
        // The input plugin's context is used when there is one, and the tapped view's context
        // otherwise.
        Context context = action != null ? action.getContext() : eventData.view.getContext();
        Router.getInstance().getRouteApi().jumpPage(context, url);
    }
}
