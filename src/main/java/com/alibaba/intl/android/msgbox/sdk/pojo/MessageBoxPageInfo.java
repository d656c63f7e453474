package com.alibaba.intl.android.msgbox.sdk.pojo;

import java.util.List;

/** A page of the message box: its notifications and the card templates they are drawn with. */
public class MessageBoxPageInfo {

    public MessageBoxContent content;
    public List<MessageBoxSharedTemplate> sharedTemplates;

    public MessageBoxContent getContent() {
        return content;
    }

    public List<MessageBoxSharedTemplate> getSharedTemplates() {
        return sharedTemplates;
    }
}
