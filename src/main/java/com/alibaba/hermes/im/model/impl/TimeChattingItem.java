package com.alibaba.hermes.im.model.impl;

import android.alibaba.support.analytics.PageTrackInfo;
import android.content.Context;
import android.text.format.DateUtils;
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
 * The time divider the chat list puts above a message: its data is the message whose send time it
 * shows. It is not a message itself, so taps on it do nothing, and code that looks for a message's
 * row skips it (instanceof TimeChattingItem).
 */
public class TimeChattingItem implements ChattingMultiItem<ImMessage> {

    private final Context mContext;
    private final int mType;
    private ImMessage mMessage;

    public TimeChattingItem(Context context, ImMessage message, int type, PresenterChat presenterChat,
                            PageTrackInfo pageTrackInfo) {
        mContext = context;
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

    /** Writes the message's send time into the first text view of the row. */
    @Override
    public void bindToView(View view) {
        TextView textView = findTextView(view);
        if (textView == null || mMessage == null) {
            return;
        }
        textView.setText(DateUtils.formatDateTime(mContext, mMessage.getSendTimeInMillisecond(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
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
