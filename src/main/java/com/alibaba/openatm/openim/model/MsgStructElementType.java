package com.alibaba.openatm.openim.model;

/**
 * Kinds of the parts of a structured (mention) message, with the number each is sent as.
 */
public enum MsgStructElementType {
    ELEMENT_TYPE_TEXT(1),
    ELEMENT_TYPE_AT(2),
    ELEMENT_TYPE_IMAGE(3),
    ELEMENT_TYPE_VIDEO(4);

    private final int value;

    MsgStructElementType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The kind sent as that number, null for any other. */
    public static MsgStructElementType forValue(int value) {
        for (MsgStructElementType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
