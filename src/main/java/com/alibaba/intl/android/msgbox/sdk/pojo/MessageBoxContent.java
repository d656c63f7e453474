package com.alibaba.intl.android.msgbox.sdk.pojo;

import java.util.List;

/** The notifications of one message-box page. */
public class MessageBoxContent {

    public List<MessageBoxItem> itemList;

    public List<MessageBoxItem> getItemList() {
        return itemList;
    }
}
