package com.alibaba.hermes.im.sdk.pojo;

/**
 * One period of a chat history: who handled it (name, portrait), from when to when (epoch ms) and
 * its id.
 */
public class ChatHistoryPeriodItem {
    public String chatPeriodId;
    public String name;
    public String portraitUrl;
    public long startTimeLong;
    public long endTimeLong;
}
