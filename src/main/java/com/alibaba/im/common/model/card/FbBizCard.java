package com.alibaba.im.common.model.card;

import com.alibaba.fastjson.JSONObject;

/**
 * A dynamic business card as the card service sends it and the chat caches it: the template, the
 * data bound to it, its layout, when it was made (timestamp) and fetched (mRequestTime, ms) and
 * how many minutes it stays valid (0 or less: for ever).
 */
public class FbBizCard {

    public long timestamp;
    public FbCardTemplate template;
    public JSONObject data;
    public Layout layout;
    public int expiryPeriodInMinutes;
    public long mRequestTime;
    /** The text sent with the card, when it has one. */
    public String message;

    /** How the card is laid out in a chat bubble: its width in dp. */
    public static class Layout {
        public float width;
    }
}
