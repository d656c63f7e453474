package com.alibaba.im.common.message.model.newmsgbody;

import java.util.Map;

/**
 * Text message in the shape of a custom message body: the text under "text".
 */
public class TextMsgBody {

    public static final String KEY_TEXT = "text";

    private final Map<String, Object> originData;

    public TextMsgBody(Map<String, Object> originData) {
        this.originData = originData;
    }

    public void setText(String text) {
        originData.put(KEY_TEXT, text);
    }

    public Map<String, Object> getOriginData() {
        return originData;
    }
}
