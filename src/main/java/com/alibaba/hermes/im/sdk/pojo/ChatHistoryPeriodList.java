package com.alibaba.hermes.im.sdk.pojo;

import java.util.List;

/**
 * The periods of an inquiry's chat history (one per seller member who handled it), as the service
 * answers them under "object".
 */
public class ChatHistoryPeriodList {
    public Data object;

    public static class Data {
        public List<ChatHistoryPeriodItem> chatPeriodList;
    }
}
