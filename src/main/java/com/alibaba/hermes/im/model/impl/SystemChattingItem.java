package com.alibaba.hermes.im.model.impl;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.alibaba.hermes.im.control.IInputPluginView;
import com.alibaba.hermes.im.model.ChattingMultiItem;
import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.hermes.im.presenter.PresenterTranslate;
import com.alibaba.im.common.message.ChatContext;
import com.alibaba.openatm.model.ImMessage;

/**
 * The system row ("schema_icbu_new_system"): a message the chat shows as a centred line of its
 * text rather than a bubble, such as the local tip offering to translate received messages. Taps
 * on it do nothing. The time row extends it.
 */
public class SystemChattingItem implements ChattingMultiItem<ImMessage> {

    private final int mType;
    private ImMessage mMessage;

    public SystemChattingItem(ImMessage message, int type) {
        mMessage = message;
        mType = type;
    }

    @Override
    public int getItemType() {
        return mType;
    }

    @Override
    public ImMessage getData() {
        return mMessage;
    }

    @Override
    public void setData(ImMessage data) {
        mMessage = data;
    }

    /** Writes the message's text into the first text view of the row. */
    @Override
    public void bindToView(View view) {
        TextView textView = findTextView(view);
        if (textView == null || mMessage == null) {
            return;
        }
        textView.setText(mMessage.getMessageElement().content());
    }

    @Nullable
    static TextView findTextView(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findTextView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public void onItemClick(View view, int position) {
    }

    @Override
    public void onItemLongClick(View view, int position) {
    }

    @Override
    public void setPresenterChat(PresenterChat presenterChat) {
    }

    @Override
    public void setPresenterTranslate(PresenterTranslate presenterTranslate) {
    }

    @Override
    public void setInputViewInterface(IInputPluginView.OnChildInputViewAction inputViewAction) {
    }

    @Override
    public void setChatContext(ChatContext chatContext) {
    }
}
