package com.alibaba.im.common.api.pojo;

import java.util.List;

/** The message biz types, card types and scenes the chat can show. */
public class MessageSupportType {
    public List<Long> supportMessageTypeSet;
    public List<Long> supportCardType;
    public List<String> supportMessageSceneSet;
}
