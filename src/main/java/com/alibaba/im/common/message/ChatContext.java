package com.alibaba.im.common.message;

/**
 * The two sides of a chat, by role: history and evidence views use it to tell the seller's
 * messages from the buyer's.
 */
public class ChatContext {

    private final String mSellerAliId;
    private final String mBuyerAliId;

    public ChatContext(String sellerAliId, String buyerAliId) {
        mSellerAliId = sellerAliId;
        mBuyerAliId = buyerAliId;
    }

    public String getSellerAliId() {
        return mSellerAliId;
    }

    public String getBuyerAliId() {
        return mBuyerAliId;
    }
}
