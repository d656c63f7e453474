/*
 * Shows a cloud drive file message by writing its content text into the bubble; taps and long
 * presses keep what ContactsChattingItem does.
 */
package com.alibaba.hermes.im.model.impl.cloud;

import android.alibaba.support.analytics.PageTrackInfo;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.alibaba.hermes.im.model.impl.ContactsChattingItem;
import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.openatm.model.ImMessage;

/**
 * A cloud-disk file message row: the file's name.
 */
public class CloudDriveFileChattingItem extends ContactsChattingItem {

    public CloudDriveFileChattingItem(Context context, ImMessage data, int type, PresenterChat presenterChat,
                                      PageTrackInfo pageInfo, boolean showAvatar) {
        super(context, data, type, presenterChat, pageInfo, showAvatar);
    }

    @Override
    public void onBindView(View nativeView, ImMessage message, boolean isSend) {
        // Only a TextView content gets the text; a content view of any other type is left as it
        // is.
        if (nativeView instanceof TextView) {
            ((TextView) nativeView).setText(message.getMessageElement().content());
        }
    }
}
