package com.alibaba.hermes.im.model.impl;

import android.alibaba.support.analytics.PageTrackInfo;
import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.openatm.model.ImMessage;

/**
 * The time divider the chat list puts above a message: its data is the message whose send time it
 * shows. It is not a message itself, so taps on it do nothing, and code that looks for a message's
 * row skips it (instanceof TimeChattingItem).
 */
public class TimeChattingItem extends SystemChattingItem {

    private final Context mContext;

    public TimeChattingItem(Context context, ImMessage message, int type, PresenterChat presenterChat,
                            PageTrackInfo pageTrackInfo) {
        super(message, type);
        mContext = context;
    }

    /** Writes the message's send time into the first text view of the row. */
    @Override
    public void bindToView(View view) {
        TextView textView = findTextView(view);
        if (textView == null || getData() == null) {
            return;
        }
        textView.setText(DateUtils.formatDateTime(mContext, getData().getSendTimeInMillisecond(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
    }
}
