package com.alibaba.hermes.im.sdk.pojo;

/**
 * A page of a chat's history as the chat service answers it.
 */
public class ChatHistoryList {
}
