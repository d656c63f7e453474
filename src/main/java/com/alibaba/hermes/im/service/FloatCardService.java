package com.alibaba.hermes.im.service;

import android.content.Intent;
import android.view.ViewGroup;

import com.alibaba.hermes.im.presenter.PresenterChat;

/**
 * A business that floats its own card over the chat for the chats it opens (seller side).
 */
public interface FloatCardService {

    boolean shouldHandle(Intent intent);

    void showFloatCard(ViewGroup container, Intent intent, PresenterChat presenterChat);
}
