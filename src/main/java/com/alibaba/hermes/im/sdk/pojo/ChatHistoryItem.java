package com.alibaba.hermes.im.sdk.pojo;

import java.util.Map;

/**
 * One message of a chat history page: who sent it (the sender's and the contact's ids), when
 * (epoch ms), its kind (msgType; viewType 3 is a withdrawn message), its content with the media
 * fields, and the message's extension map.
 */
public class ChatHistoryItem {
    public String uuid;
    public String aliId;
    public String loginId;
    public String contactAliId;
    public String contactLoginId;
    /** True when the sender ids (aliId, loginId) wrote the message, false when the contact did. */
    public boolean send;
    public long gmtChatLong;
    public int msgType;
    public int viewType;
    public String content;
    public String previewUrl;
    public String mimeType;
    public long fileSize;
    public int playTime;
    public int width;
    public int height;
    public Map<String, String> extInfo;

    public boolean isSend() {
        return send;
    }

    public Map<String, String> getExtInfo() {
        return extInfo;
    }
}
