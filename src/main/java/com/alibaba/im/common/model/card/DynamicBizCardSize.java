package com.alibaba.im.common.model.card;

/**
 * How a dynamic card is laid out in a chat bubble: its width mode ("fill" the bubble's maximum,
 * "fix" at width dp, else wrap) and its width in dp (0: not given).
 */
public class DynamicBizCardSize {
    public float width;
    public String widthMode;

    public boolean fill() {
        return "fill".equals(widthMode);
    }

    public boolean fixWidth() {
        return "fix".equals(widthMode) && width > 0;
    }
}
