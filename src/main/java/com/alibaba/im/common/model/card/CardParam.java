package com.alibaba.im.common.model.card;

/**
 * What a business card to send is about: its type (1 business card, 3 product, 6 feedback,
 * 8 quotation, 9 and 11 orders, 12 file, 13 and 14 media) and the ids of that type.
 */
public class CardParam {

    public int mType;
    public String mProductId;
    public String mQuoteId;
    public String mEncryFeedbackId;
    public String mEncryTradeId;
    public String mOrderId;
    public String mOrderEncryId;
    public String mKnockMsgId;
    private String mFileName;
    private int mWidth;
    private int mHeight;

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }
    /** For an order card: the order is still being created. */
    public boolean onCreation;
}
