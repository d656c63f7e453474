package com.alibaba.im.common.model.card;

/**
 * Who a scene card is between: the member it is about (fromUid) and the viewer (toUid), ali ids.
 */
public class SceneCardUserParam {
    public String fromUid;
    public String toUid;
}
