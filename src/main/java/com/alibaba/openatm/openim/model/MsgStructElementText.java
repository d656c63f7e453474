package com.alibaba.openatm.openim.model;

import java.util.Map;

/**
 * A text run of a structured message, with the extension sent with it.
 */
public class MsgStructElementText implements IMsgStructElement {

    public int elementType = MsgStructElementType.ELEMENT_TYPE_TEXT.getValue();
    public String text;
    public Map<String, String> extension;

    public MsgStructElementText() {
    }

    public MsgStructElementText(String text, Map<String, String> extension) {
        this.text = text;
        this.extension = extension;
    }

    @Override
    public int getElementType() {
        return elementType;
    }
}
