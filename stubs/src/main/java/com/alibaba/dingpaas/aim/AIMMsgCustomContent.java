// Stand-in for the IM PaaS SDK's (DingTalk AIM) custom part of a message content: the app's own
// type number, title, summary, the text for clients that don't know the type, and the data.
package com.alibaba.dingpaas.aim;

public final class AIMMsgCustomContent {
    public int type;
    public String title;
    public String summary;
    public String degrade;
    public byte[] binaryData;

    public AIMMsgCustomContent(int type, String title, String summary, String degrade, byte[] binaryData) {
        this.type = type;
        this.title = title;
        this.summary = summary;
        this.degrade = degrade;
        this.binaryData = binaryData;
    }

    public int getType() {
        return type;
    }

    public String getSummary() {
        return summary;
    }

    public byte[] getBinaryData() {
        return binaryData;
    }
}
