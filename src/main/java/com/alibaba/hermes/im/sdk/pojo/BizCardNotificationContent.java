package com.alibaba.hermes.im.sdk.pojo;

/**
 * The business-card message the chat service has for a chat partner: the text a notification of it
 * shows, and the tag its show is tracked under.
 */
public class BizCardNotificationContent {
    public String content;
    public String tag;
}
