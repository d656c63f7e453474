package com.alibaba.hermes.im.sdk.pojo;

import java.util.List;

/**
 * A page of a chat's history as the chat service answers it under "object": the messages of the
 * page and the page counters (the page answered and the number of pages).
 */
public class ChatHistoryList {
    public Data object;

    public static class Data {
        public List<ChatHistoryItem> atmchatList;
        public int currentPage;
        public int totalPage;
    }
}
