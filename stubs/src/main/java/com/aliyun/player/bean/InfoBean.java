// Stand-in for the Aliyun player's info report: a kind and a value.
package com.aliyun.player.bean;

public class InfoBean {
    private final InfoCode code;
    private final long extraValue;

    public InfoBean(InfoCode code, long extraValue) {
        this.code = code;
        this.extraValue = extraValue;
    }

    public InfoCode getCode() { return code; }

    public long getExtraValue() { return extraValue; }

    public String getExtraMsg() { return null; }
}
