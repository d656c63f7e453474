package com.alibaba.openatm.openim.model;

/**
 * Video element of a structured message: address, cover picture, pixel size and byte size.
 */
public class MsgStructElementVideo implements IMsgStructElement {

    public int elementType = MsgStructElementType.ELEMENT_TYPE_VIDEO.getValue();
    public String url;
    public String thumbnail;
    public int width;
    public int height;
    public long size;

    @Override
    public int getElementType() {
        return elementType;
    }
}
