package com.alibaba.im.common.model.card;

import com.alibaba.intl.android.freeblock.model.FreeBlockTemplate;

/**
 * A business card ready for the FreeBlock view: the template, the card data as JSON text, and the
 * card it came from.
 */
public class FbCardWrapper {

    public final FreeBlockTemplate template;
    public String data;
    public final FbBizCard bizCard;
    /** True when the card is in a message this account sent. */
    public boolean sendMsg;
    /** The card is measured with the default specs (at most the screen width, content height). */
    public boolean useDefaultWidthHeightSpec;
    /** When positive: the card is exactly the screen width less this margin, in pixels. */
    public int useWidthSpecWithMargin;
    /** The card's business type (tracking, size rules). */
    public int cardType;
    /** Shown with debug aids (debug builds or hooked runs). */
    public boolean debugOrHook;

    public FbCardWrapper(FreeBlockTemplate template, String data, FbBizCard bizCard) {
        this.template = template;
        this.data = data;
        this.bizCard = bizCard;
    }

    public FbBizCard getBizCard() {
        return bizCard;
    }
}
