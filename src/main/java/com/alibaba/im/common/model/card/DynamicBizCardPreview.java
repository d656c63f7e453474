package com.alibaba.im.common.model.card;

import java.util.List;

/**
 * A preview of the card a reply would send: the cards to show and the message text to send with it.
 */
public class DynamicBizCardPreview {
    public String message;
    public List<FbBizCard> fbCardList;
}
