package com.alibaba.im.common.model.card;

/**
 * How a dynamic card is laid out in a chat bubble: its width in dp (0: not given).
 */
public class DynamicBizCardSize {
    public float width;
}
