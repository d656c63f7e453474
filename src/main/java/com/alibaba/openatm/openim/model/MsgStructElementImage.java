package com.alibaba.openatm.openim.model;

/**
 * Picture element of a structured message: address, pixel size and byte size.
 */
public class MsgStructElementImage implements IMsgStructElement {

    public int elementType = MsgStructElementType.ELEMENT_TYPE_IMAGE.getValue();
    public String url;
    public int width;
    public int height;
    public long size;

    @Override
    public int getElementType() {
        return elementType;
    }
}
