package com.alibaba.hermes.im.model;

import android.alibaba.support.analytics.PageTrackInfo;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.openatm.model.ImMessage;

/**
 * One kind of chat row: the message schema it stands for, the view type the list uses for it
 * (given when it is registered with {@link com.alibaba.hermes.HermesChatConfig}), how its view is
 * made and how a message becomes its item.
 */
public abstract class ChattingMultiType {

    private final String mSchema;
    private int mType;

    protected ChattingMultiType(String schema) {
        mSchema = schema;
    }

    public String getSchema() {
        return mSchema;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    /** A new, empty row view for this kind. */
    public abstract View newItemView(Context context, ViewGroup parent);

    /** The item that binds the message to a row of this kind; its item type is {@link #getType()}. */
    public abstract ChattingMultiItem<ImMessage> convertDataToItemView(Context context, ImMessage message,
                                                                      PresenterChat presenterChat,
                                                                      boolean isUserVisible,
                                                                      PageTrackInfo pageTrackInfo);
}
