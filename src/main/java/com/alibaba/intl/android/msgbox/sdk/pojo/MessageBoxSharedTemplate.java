package com.alibaba.intl.android.msgbox.sdk.pojo;

/** A card template shared by the notifications of a page: its name and its template body. */
public class MessageBoxSharedTemplate {

    public String name;
    public String template;

    public String getName() {
        return name;
    }

    public String getTemplate() {
        return template;
    }
}
