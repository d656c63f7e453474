// Stand-in for the IM PaaS SDK's (DingTalk AIM) message content: its kind and the body of that kind.
package com.alibaba.dingpaas.aim;

public final class AIMMsgContent {
    public AIMMsgContentType contentType = AIMMsgContentType.CONTENT_TYPE_UNKNOW;
    /** Text part of a text or struct message. */
    public AIMMsgTextContent textContent;
    /** Media: url (or local path), preview, mime type, size, width/height, duration. */
    public String url;
    public String previewUrl;
    public String mimeType;
    public long fileSize;
    public int width;
    public int height;
    public int duration;
    /** Custom message: type, title, summary and data. */
    public int customType;
    public String title;
    public String summary;
    public String data;
    /** Custom message: text shown by clients that don't know the type, and the data as bytes. */
    public String degrade;
    public byte[] binaryData;

    public AIMMsgContentType getContentType() {
        return contentType;
    }

    /** The text part of a text or struct message, null for other kinds. */
    public AIMMsgTextContent getTextContent() {
        return contentType == AIMMsgContentType.CONTENT_TYPE_TEXT || contentType == AIMMsgContentType.CONTENT_TYPE_STRUCT
                ? textContent : null;
    }

    private AIMMsgCustomContent customContent;

    /** The custom part of a custom message (one object, so data written into it stays), null for other kinds. */
    public AIMMsgCustomContent getCustomContent() {
        if (contentType != AIMMsgContentType.CONTENT_TYPE_CUSTOM) {
            return null;
        }
        if (customContent == null) {
            customContent = new AIMMsgCustomContent(customType, title, summary, degrade, binaryData);
        }
        return customContent;
    }
}
