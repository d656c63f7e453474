package com.alibaba.hermes.im.sdk.pojo;

/**
 * The periods of a chat's history as the chat service answers them.
 */
public class ChatHistoryPeriodList {
}
