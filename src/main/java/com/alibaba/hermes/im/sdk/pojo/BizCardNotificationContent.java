package com.alibaba.hermes.im.sdk.pojo;

/**
 * The business-card message the chat service has for a chat partner.
 */
public class BizCardNotificationContent {
}
