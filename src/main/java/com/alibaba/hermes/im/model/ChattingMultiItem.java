package com.alibaba.hermes.im.model;

import android.view.View;

import com.alibaba.hermes.im.control.IInputPluginView;
import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.hermes.im.presenter.PresenterTranslate;
import com.alibaba.im.common.message.ChatContext;

/**
 * One row of the chat list: it carries its data (a message), tells the adapter its view type, binds
 * itself to the view the adapter made for that type and answers taps on it. The chat page hands
 * each item its presenters, the input bar and the chat context before it is shown.
 */
public interface ChattingMultiItem<T> {

    int getItemType();

    T getData();

    void setData(T data);

    void bindToView(View view);

    void onItemClick(View view, int position);

    void onItemLongClick(View view, int position);

    void setPresenterChat(PresenterChat presenterChat);

    void setPresenterTranslate(PresenterTranslate presenterTranslate);

    void setInputViewInterface(IInputPluginView.OnChildInputViewAction inputViewAction);

    void setChatContext(ChatContext chatContext);
}
