package com.alibaba.im.common.model.card;

/**
 * The card made for one link: whether it could be made, and the card.
 */
public class UrlCardResult {
    public boolean success;
    public FbBizCard chatCardInfoDTO;
}
