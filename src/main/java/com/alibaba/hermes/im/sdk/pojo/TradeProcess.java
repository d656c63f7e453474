package com.alibaba.hermes.im.sdk.pojo;

import com.alibaba.im.common.model.card.FbBizCard;

/**
 * The trade card floating over a chat (the latest relation event's card) and until when (epoch ms)
 * a stored copy may be shown.
 */
public class TradeProcess {
    public FbBizCard data;
    public long expiredTime;
}
