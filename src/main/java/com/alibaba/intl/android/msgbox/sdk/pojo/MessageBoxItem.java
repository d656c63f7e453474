package com.alibaba.intl.android.msgbox.sdk.pojo;

import com.alibaba.fastjson.JSONObject;

/**
 * One notification of the message box: its id, the name of the card template it is drawn with and
 * the card's data. The data carries the notification's id and read status ("READ" once read) for
 * the card, which hands them back when it is clicked.
 */
public class MessageBoxItem {

    public static final String STATUS_READ = "READ";

    public String id;
    public String templateName;
    public JSONObject data;

    public String getId() {
        return id;
    }

    public String getTemplateName() {
        return templateName;
    }

    public JSONObject getData() {
        return data;
    }

    /** Marks the notification read in the data its card is drawn from. */
    public void markAsRead() {
        if (data == null) {
            data = new JSONObject();
        }
        data.put("status", STATUS_READ);
    }
}
