package com.alibaba.im.common.model.card;

import java.util.List;

/**
 * The card service's answer: the cards made for the request (the first one is used).
 */
public class DynamicBizCard {
    public List<FbBizCard> fbCardList;
}
