package com.alibaba.intl.android.notification.pojo;

import java.io.Serializable;

/**
 * A push as it arrives: title and text to show, its type (agooMessageType) and the two places a
 * schema address or message type may be given (actionParam before exts).
 */
public class PushObject implements Serializable {

    public String title;
    public String text;
    public String agooMessageType;
    public PushMessageExts actionParam;
    public PushMessageExts exts;
}
