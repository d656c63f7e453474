package com.alibaba.hermes.im.model;

import android.alibaba.support.analytics.PageTrackInfo;
import android.content.Context;

import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.openatm.model.ImMessage;

/**
 * What a chat business entry does when it is clicked, in the chat of the given presenter (the
 * message and content it was clicked with may be null).
 */
public abstract class BusinessHandler {

    public abstract void onClick(Context context, PresenterChat presenterChat, PageTrackInfo pti, ImMessage imMessage, String content);
}
