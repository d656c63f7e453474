package com.alibaba.android.intl.imbase.chat.pojo;

/** The two sides of a chat. */
public class BaseChatParam {
    protected String selfAliId;
    protected String targetAliId;

    public String getSelfAliId() {
        return selfAliId;
    }

    public String getTargetAliId() {
        return targetAliId;
    }
}
