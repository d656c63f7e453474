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
    public DynamicBizCardSize layout;
    public int expiryPeriodInMinutes;
    public long mRequestTime;
    /** The text sent with the card, when it has one. */
    public String message;
    /** Digest of the card's content; sent back so the service can answer "unchanged". */
    public String md5;
    public Extension extension;
    public Version version;

    /** Extra display settings of the card. */
    public static class Extension {
        public Theme theme;
        public Collapse collapse;
    }

    /**
     * Whether a tall card may be folded to {@code height} dp with a "show more" bar; preHeight keeps
     * the card's layout height from before it was folded.
     */
    public static class Collapse {
        public boolean support;
        public int height;
        public int preHeight;
    }

    /** Whether the card is drawn in the chat's default bubble, font colour and font size. */
    public static class Theme {
        public boolean useDefaultBubble;
        public boolean useDefaultFontColor;
        public boolean useDefaultFontSize;
    }

    /** The lowest card renderer version that can show the card. */
    public static class Version {
        public int minSDKVersion;
    }
}
